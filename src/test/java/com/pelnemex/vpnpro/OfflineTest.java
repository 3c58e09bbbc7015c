/*
 * Runs the home screen with the API base set to a path where registration answers 404 and with the
 * trace URL aimed at a server that has already stopped. It checks that the IP reads "unavailable"
 * without a trace, and that a refused registration shows the API's error as a toast, caches no
 * account and leaves the tunnel down.
 */
package com.pelnemex.vpnpro;

import static com.pelnemex.vpnpro.TestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cloudflare.CloudflareServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The API refuses (it serves no registration under this path) and the trace's stand-in is stopped. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @BeforeClass
    public static void pointAtStandIns() throws Exception {
        // The API base gains "/v0", so the registration POST to "/v0/reg" is answered 404, as the
        // asserted toast shows.
        TestSupport.cloudflare("/v0");
        // A second server is started only for its URL and then stopped, so connecting to its trace
        // fails; this overrides the trace property set just before.
        CloudflareServer stopped = CloudflareServer.start("SG", "SIN", "127.0.0.1:2408");
        System.setProperty("vpnpro.trace", stopped.url() + CloudflareServer.TRACE);
        stopped.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void publicIpIsUnavailableWithoutTheTrace() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain(home);
        assertEquals("unavailable", text(home, R.id.ipValue));
    }

    @Test
    public void refusedRegistrationShowsTheApiErrorAndCachesNothing() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No drain is needed before the click: the single-thread executor runs warmUp and the
        // trace ahead of the connect.
        home.findViewById(R.id.orb).performClick();
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        drain(home);
        // The toast text is the exception message caught in MainActivity.connect.
        assertEquals("Cloudflare API HTTP 404: {\"success\":false,"
                + "\"error\":\"no such endpoint: POST \\/v0\\/reg\"}", ShadowToast.getTextOfLatestToast());
        assertNull(Warp.load(home));
        assertEquals("", text(home, R.id.status));
        assertEquals(Vpn.DOWN, Vpn.state(home));
    }
}
