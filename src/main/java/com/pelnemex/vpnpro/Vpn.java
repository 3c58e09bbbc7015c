package com.pelnemex.vpnpro;

import android.content.Context;

import com.wireguard.android.backend.Tunnel;

/**
 * Owns the tunnel: builds or parses the WireGuard config for the chosen server
 * and brings it up or down through {@link VpnManager}.
 */
final class Vpn {

    private Vpn() {}

    /** The user's server of choice. {@code null} until {@link #connect} runs. */
    private static volatile Server active;

    /** True while the WireGuard tunnel is being brought up. */
    private static volatile boolean wgBusy;

    /** When the WireGuard tunnel came up (0 = not connected). For the home screen's session timer. */
    private static volatile long connectedAt;

    /** Status values returned by {@link #state}. */
    static final int DOWN = 0;
    static final int CONNECTING = 1;
    static final int UP = 2;

    static Server active() {
        return active;
    }

    static int state(Context context) {
        // The busy flag wins over the backend state during the handshake.
        if (wgBusy) return CONNECTING;
        return VpnManager.state(context) == Tunnel.State.UP ? UP : DOWN;
    }

    /** Human label for the current state: home screen's status pill. */
    static String statusText(Context context) {
        if (wgBusy) return "HANDSHAKE";
        if (VpnManager.state(context) == Tunnel.State.UP) return "CONNECTED";
        // An empty label means down; there is no separate text for it.
        return "";
    }

    /** When the tunnel came up, or 0 if it isn't up. */
    static long connectedAt(Context context) {
        // Returns 0 when the tunnel dropped, even if connectedAt was never reset.
        return VpnManager.state(context) == Tunnel.State.UP ? connectedAt : 0L;
    }

    /**
     * Build the config (network), then bring the tunnel up. Blocks until the tunnel
     * is live, call off the main thread.
     *
     * <p>Every server is a WireGuard tunnel the WireGuard library manages.
     *
     * @throws Exception on a build/handshake failure, so the caller can report it.
     */
    static void connect(Context context, Server server) throws Exception {
        // Set before the attempt, so active reflects the last try even when it fails.
        active = server;
        wgBusy = true;
        try {
            // A server with its own config uses it; otherwise build one from the WARP account.
            VpnManager.up(context, server.wgConf != null
                    ? VpnManager.parseConfig(server.wgConf)
                    : VpnManager.buildConfig(Warp.ensure(context), server));
            // Set only after up() returns, so a failed connect leaves the old timestamp.
            connectedAt = System.currentTimeMillis();
        } finally {
            // Always cleared, so a thrown failure does not leave the state stuck at CONNECTING.
            wgBusy = false;
        }
    }

    static void disconnect(Context context) {
        try {
            VpnManager.down(context);
        } catch (Exception ignore) {
            // Best-effort teardown; the tunnel may already be down.
        }
        // Cleared even if teardown threw, so the timer stops.
        connectedAt = 0L;
    }

    /** Traffic counters for the live stats panel. */
    static long[] traffic(Context context) {
        return VpnManager.traffic(context);
    }
}
