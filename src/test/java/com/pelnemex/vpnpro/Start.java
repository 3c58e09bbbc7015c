package com.pelnemex.vpnpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import cloudflare.CloudflareServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app in Robolectric, its host, against the Cloudflare stand-in,
 * prints what the home screen shows and saves a picture of it as target/home.png.
 * {@code mvn -B test -Dtest=Start}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void run() throws Exception {
        CloudflareServer cloudflare = TestSupport.cloudflare("");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.drain(home);
        View root = home.getWindow().getDecorView();
        // Every id in R.id is tried. Those not on this screen give null and are skipped.
        for (Field id : R.id.class.getDeclaredFields()) {
            View view = root.findViewById(id.getInt(null));
            if (view instanceof TextView) {
                System.out.println(id.getName() + ": " + ((TextView) view).getText());
            }
        }
        // Sized to the decor view as laid out under the 360 by 640 dp qualifier.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, which under Maven is the project root.
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cloudflare.stop();
    }
}
