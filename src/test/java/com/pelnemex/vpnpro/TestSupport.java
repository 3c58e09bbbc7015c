package com.pelnemex.vpnpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cloudflare.CloudflareServer;

import com.wireguard.crypto.KeyPair;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Shared by the tests: the stand-in, a screen's background work, valid configs. */
final class TestSupport {

    private TestSupport() {}

    /** Runs the screen's queued background work, then what it posted back to the main thread. */
    static void drain(Activity activity) throws Exception {
        ExecutorService io = io(activity);
        // Three rounds let work chain: io work posts to main, which may queue io work again, up to
        // three hops.
        for (int i = 0; i < 3; i++) {
            // The empty task finishes only after everything queued before it on the single thread.
            io.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's background thread. */
    static ExecutorService io(Activity activity) throws Exception {
        // Every screen passed here must declare a field named io.
        Field io = activity.getClass().getDeclaredField("io");
        io.setAccessible(true);
        return (ExecutorService) io.get(activity);
    }

    /** Starts the Cloudflare stand-in and points the app at it, API under apiPath. */
    static CloudflareServer cloudflare(String apiPath) throws Exception {
        CloudflareServer cf = CloudflareServer.start("SG", "SIN", "127.0.0.1:2408");
        System.setProperty("vpnpro.api", cf.url() + apiPath);
        System.setProperty("vpnpro.trace", cf.url() + CloudflareServer.TRACE);
        return cf;
    }

    /** A wg-quick config with fresh keys and the given endpoint. */
    static String conf(String endpoint) {
        // Fresh key pairs on each call, so no two configs share keys.
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nAddress = 10.66.0.2/32\n\n[Peer]\nPublicKey = "
                + new KeyPair().getPublicKey().toBase64()
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = " + endpoint + "\n";
    }
}
