/*
 * Stand-in for the tunnel library's GoBackend, which loads a native library and drives the
 * phone's VPN device; neither exists where the app runs under Robolectric. It keeps the state and
 * config of the one tunnel and reports the bytes that a test or a run counts through it.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {

    private Tunnel tunnel;
    private Tunnel.State state = Tunnel.State.DOWN;
    private Config config;
    private long rx;
    private long tx;

    public GoBackend(Context context) {}

    /** The config of the tunnel that is up, else null. */
    public synchronized Config getConfig() {
        return config;
    }

    /** Counts bytes received and sent through the tunnel, as the device would. */
    public synchronized void count(long received, long sent) {
        rx += received;
        tx += sent;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return state == Tunnel.State.UP ? Collections.singleton(tunnel.getName()) : Collections.emptySet();
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel == this.tunnel ? state : Tunnel.State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (getState(tunnel) == Tunnel.State.UP) {
            stats.add(config.getPeers().get(0).getPublicKey(), rx, tx, System.currentTimeMillis());
        }
        return stats;
    }

    @Override
    public String getVersion() {
        // A fixed string here; the real GoBackend reports the version of its native wireguard-go
        // library.
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE) {
            state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        this.tunnel = tunnel;
        this.state = state;
        this.config = state == Tunnel.State.UP ? config : null;
        rx = 0;
        tx = 0;
        tunnel.onStateChange(state);
        return state;
    }
}
