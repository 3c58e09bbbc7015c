/*
 * Tests the home screen under Robolectric against a local CloudflareServer that is started once
 * and kept in a static field for all tests. Each test first reloads the static catalog from its
 * own fresh storage and disconnects the static tunnel, then launches the screen and calls drain so
 * queued background work and its main-thread posts finish before the assertions. The checks read
 * the views, the resource the orb's background was created from, and the config that the GoBackend
 * reached through VpnManager.backend currently holds.
 */
package com.pelnemex.vpnpro;

import static com.pelnemex.vpnpro.TestSupport.conf;
import static com.pelnemex.vpnpro.TestSupport.drain;
import static com.pelnemex.vpnpro.TestSupport.io;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cloudflare.CloudflareServer;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static CloudflareServer cloudflare;

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void open() throws Exception {
        // The server outlives each test; cloudflare points the app's API and trace properties at
        // it.
        if (cloudflare == null) cloudflare = TestSupport.cloudflare("");
        // The catalog and the tunnel are static: start each test from its fresh storage, down.
        Catalog.refresh(app, true);
        Vpn.disconnect(app);
    }

    private void launch() throws Exception {
        // setup runs create, start and resume; drain then runs the queued warmUp and trace.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        drain(home);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int orb() {
        // The drawable resource id behind the orb's background, compared with dot_on or dot_off.
        return shadowOf(home.findViewById(R.id.orb).getBackground()).getCreatedFromResId();
    }

    private Config tunnelConfig() {
        // The tunnel's current config, which is null once disconnected.
        return ((GoBackend) VpnManager.backend(app)).getConfig();
    }

    /** Taps the orb while down and grants the VPN permission. */
    private void connect() throws Exception {
        home.findViewById(R.id.orb).performClick();
        // The click started the consent intent for a result; returning RESULT_OK reaches
        // onActivityResult and so connect.
        Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        drain(home);
    }

    private void disconnect() throws Exception {
        // While the tunnel is not down, the same click disconnects without asking for consent.
        home.findViewById(R.id.orb).performClick();
        drain(home);
    }

    private void importAndPick(String name, String endpoint) throws Exception {
        Imports.saveText(app, conf(endpoint), name);
        // Reloads only the private servers and keeps the cached edges; the saved id "impwg:" plus
        // the name is what showServer matches.
        Catalog.refresh(app, false);
        new Prefs(app).set(Prefs.KEY_SERVER, "impwg:" + name);
    }

    @Test
    public void startShowsTheSelectedServerDownStatusAndPublicIp() throws Exception {
        launch();
        assertEquals("Auto  -  Fastest Route", text(R.id.serverName));
        assertEquals("auto", text(R.id.serverAddr));
        // Storage is fresh, so the count is the edges only.
        assertEquals(Endpoints.count() + " servers", text(R.id.serverCount));
        assertEquals("", text(R.id.status));
        assertEquals(R.drawable.dot_off, orb());
        assertEquals("00:00:00", text(R.id.timer));
        // The IP and "SG / SIN" come from the trace of the server started with "SG" and "SIN".
        assertEquals("127.0.0.1", text(R.id.ipValue));
        assertEquals("SG / SIN", text(R.id.locValue));

        // Leaving the screen ends its background thread.
        controller.pause().stop().destroy();
        // io reads the screen's executor by reflection; onDestroy shut it down, so it can
        // terminate.
        assertTrue(io(home).awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectAndDisconnectWithAPrivateServer() throws Exception {
        importAndPick("NL-home", "203.0.113.9:51820");
        launch();
        assertEquals("203.0.113.9:51820", text(R.id.serverAddr));
        connect();
        assertEquals("CONNECTED", text(R.id.status));
        assertEquals(R.drawable.dot_on, orb());
        // The tunnel dials the imported config's own Endpoint.
        assertEquals("203.0.113.9:51820",
                tunnelConfig().getPeers().get(0).getEndpoint().get().toString());
        // The session's start is wall-clock time: let a real second pass, then the tick.
        Thread.sleep(1000);
        // Advances Robolectric's clock so the tick runs; the timer itself is computed from real
        // time, hence the sleep.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", text(R.id.timer));

        disconnect();
        assertEquals("", text(R.id.status));
        assertEquals(R.drawable.dot_off, orb());
        assertEquals("00:00:00", text(R.id.timer));
        assertNull(tunnelConfig());
    }

    @Test
    public void trafficCountedOnTheTunnelShowsAsRxAndTx() throws Exception {
        importAndPick("home", "203.0.113.9:51820");
        launch();
        connect();
        ((GoBackend) VpnManager.backend(app)).count(1536, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1.5 KB", text(R.id.rxValue));
        assertEquals("100 B", text(R.id.txValue));
    }

    @Test
    public void pickAnEdgeThenConnectThroughIt() throws Exception {
        launch();
        home.findViewById(R.id.serverCard).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        ServerActivity servers = Robolectric.buildActivity(ServerActivity.class, next).setup().get();
        drain(servers);
        ListView list = servers.findViewById(R.id.list);
        list.performItemClick(null, Endpoints.count(), 0);
        // onResume runs showServer again, which reads the pick the list click saved.
        controller.pause().resume();
        assertEquals("162.159.193.1:4500", text(R.id.serverAddr));

        connect();
        assertEquals("162.159.193.1:4500",
                tunnelConfig().getPeers().get(0).getEndpoint().get().toString());
    }

    @Test
    public void warpRegistersOnceCachesTheAccountAndEnablesWarp() throws Exception {
        // The server is shared by all tests, so earlier tests may already have registered devices.
        int devices = cloudflare.deviceCount();
        launch();
        connect();
        assertEquals(devices + 1, cloudflare.deviceCount());
        Warp.Account account = Warp.load(app);
        assertEquals("true", cloudflare.warpEnabled(account.deviceId));
        Config config = tunnelConfig();
        assertEquals(account.privateKey,
                config.getInterface().getKeyPair().getPrivateKey().toBase64());
        assertEquals(Set.of(InetNetwork.parse(account.addressV4 + "/32"),
                InetNetwork.parse(account.addressV6 + "/128")), config.getInterface().getAddresses());
        assertEquals("127.0.0.1:2408", config.getPeers().get(0).getEndpoint().get().toString());

        disconnect();
        connect();
        // A reconnect reuses the cached account: no new device and the same private key.
        assertEquals(devices + 1, cloudflare.deviceCount());
        assertEquals(account.privateKey,
                tunnelConfig().getInterface().getKeyPair().getPrivateKey().toBase64());

        // A cached account whose keys no longer decode is wiped and registered anew.
        disconnect();
        // Corrupts the cached peer key so the next connect must register again.
        new Prefs(app).set(Prefs.KEY_PEER_PUBLIC, "broken");
        connect();
        assertEquals(devices + 2, cloudflare.deviceCount());
        assertTrue(Warp.isValidKey(Warp.load(app).peerPublicKey));
    }
}
