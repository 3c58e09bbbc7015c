/*
 * Runs the home screen: on creation it loads the server catalog on one background executor, then
 * shows the saved pick and the public IP and location from a trace. A click on the orb or the
 * shield either disconnects, or gets VPN consent and connects to the selected server. Catalog
 * loads, connects, disconnects and traces all run on the io executor in the order they were
 * queued, and their results come back to the views through the main-thread Handler. While the
 * screen is resumed, a one-second tick redraws status, timer and traffic, and the tunnel's state
 * listener also asks for redraws until onDestroy detaches it.
 */
package com.pelnemex.vpnpro;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Home screen: the selected server, connect and disconnect, status, session timer and traffic. */
public class MainActivity extends Activity {

    /**
     * Request code that onActivityResult matches to know the result is the VPN consent.
     */
    private static final int REQ_VPN = 1001;

    /** One background thread, so connects, disconnects and traces run in order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posting to ui means render always runs on the main thread, whichever thread reports the
     * state change.
     */
    private final VpnManager.StateListener listener = state -> ui.post(this::render);
    /** Redraws each second while the screen is in front, so the timer and traffic move. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            render();
            // Each run reposts itself one second later; only onPause's removeCallbacks stops the
            // loop.
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Until showServer finds a saved id, the auto pick is used, so a connect before the catalog
     * loads goes through auto.
     */
    private Server selected = Catalog.AUTO;
    private View orb;
    private TextView status;
    private TextView timer;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        orb = findViewById(R.id.orb);
        status = findViewById(R.id.status);
        timer = findViewById(R.id.timer);
        orb.setOnClickListener(v -> toggle());
        findViewById(R.id.shield).setOnClickListener(v -> toggle());
        findViewById(R.id.serverCard).setOnClickListener(v ->
                startActivity(new Intent(this, ServerActivity.class)));
        // The listener sits on a shared static tunnel; onDestroy clears it only while it is still
        // this screen's.
        VpnManager.TUNNEL.listener = listener;
        // showServer is posted after warmUp so that it reads the loaded lists; the earlier call in
        // onResume may see empty lists.
        io.execute(() -> {
            Catalog.warmUp(this);
            ui.post(this::showServer);
        });
        // Queued behind warmUp on the same single thread, so it runs after the catalog is loaded.
        trace();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the pick each time the screen returns, such as after ServerActivity saves a new
        // one.
        showServer();
        tick.run();
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (VpnManager.TUNNEL.listener == listener) VpnManager.TUNNEL.listener = null;
        // shutdown lets queued work finish but accepts no more, so the thread ends once the queue
        // is empty.
        io.shutdown();
        super.onDestroy();
    }

    /** The saved pick, or the auto pick when none is saved or it is gone. */
    private void showServer() {
        String id = new Prefs(this).get(Prefs.KEY_SERVER, null);
        List<Server> all = new ArrayList<>(Catalog.myServers());
        all.addAll(Catalog.wireGuardServers());
        selected = Catalog.AUTO;
        // A null or unknown id matches no server, so selected stays the auto pick.
        for (Server s : all) {
            if (s.id.equals(id)) selected = s;
        }
        text(R.id.serverName, selected.name);
        text(R.id.serverAddr, selected.address());
        // The auto pick is not counted: no imports and six edges give "6 servers".
        text(R.id.serverCount, all.size() + " servers");
    }

    private void render() {
        int state = Vpn.state(this);
        status.setText(Vpn.statusText(this));
        orb.setBackgroundResource(state == Vpn.UP ? R.drawable.dot_on : R.drawable.dot_off);
        long since = Vpn.connectedAt(this);
        // A start time of 0 means no session and shows 00:00:00; 3725 seconds shows 01:02:05.
        long s = since == 0 ? 0 : (System.currentTimeMillis() - since) / 1000;
        timer.setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        long[] traffic = Vpn.traffic(this);
        text(R.id.rxValue, Net.humanBytes(traffic[0]));
        text(R.id.txValue, Net.humanBytes(traffic[1]));
    }

    private void toggle() {
        // Any state other than DOWN counts as a request to disconnect.
        if (Vpn.state(this) != Vpn.DOWN) {
            io.execute(() -> Vpn.disconnect(this));
            // Queued behind the disconnect, so the IP shown is the one without the tunnel.
            trace();
            return;
        }
        // A null result means consent is already granted; otherwise the system dialog answers
        // through onActivityResult.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQ_VPN);
        else connect();
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A refused consent leaves the tunnel down and does nothing.
        if (req == REQ_VPN && result == RESULT_OK) connect();
    }

    /** Connects to the selected server off the main thread; a failure shows its message. */
    private void connect() {
        // Captured now, so a selection changed before the queued task runs does not change this
        // connect.
        Server server = selected;
        io.execute(() -> {
            try {
                Vpn.connect(this, server);
            } catch (Exception e) {
                // Some exceptions carry no message; toString then shows at least the exception
                // class.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                ui.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
            }
            // Posted whether the connect failed or not, so the status shows the outcome.
            ui.post(this::render);
        });
        // Queued behind the connect, so the trace sees the public IP through the new tunnel.
        trace();
    }

    /** Public IP and location, as the trace sees them now. */
    private void trace() {
        io.execute(() -> {
            Net.Trace t = Net.trace();
            ui.post(() -> {
                text(R.id.ipValue, t.ip);
                text(R.id.locValue, t.country + " / " + t.colo);
            });
        });
    }

    private void text(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }
}
