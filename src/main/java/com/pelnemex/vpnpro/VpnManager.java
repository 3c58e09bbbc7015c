/*
 * Wraps one tunnel handle and one lazily created GoBackend so callers can bring the tunnel up from
 * a parsed or built Config, take it down, and poll its state and byte counters. Every operation
 * goes through backend(context), which creates the backend on first use and reuses it afterwards.
 * The shared TUNNEL instance is passed to the backend on each call; it records the latest state
 * the backend reports and forwards that state to any registered listener.
 */
package com.pelnemex.vpnpro;

import android.content.Context;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Owns a single WireGuard tunnel and its userspace Backend ({@code GoBackend}).
 */
final class VpnManager {

    static final String TUNNEL_NAME = "warp";

    interface StateListener { void onState(Tunnel.State state); }

    /**
     * Handle passed to the backend on every call. Its fields are volatile so that a listener or
     * state written on one thread is seen by other threads.
     */
    static final class WarpTunnel implements Tunnel {
        volatile StateListener listener;
        volatile State state = State.DOWN;

        @Override public String getName() { return TUNNEL_NAME; }

        @Override
        public void onStateChange(State newState) {
            state = newState;
            // The listener is read once into a local, so a concurrent change to null between the
            // check and the call cannot cause a null dereference.
            StateListener l = listener;
            if (l != null) l.onState(newState);
        }
    }

    static final WarpTunnel TUNNEL = new WarpTunnel();

    private static Backend backend;

    private VpnManager() {}

    /** Lazily creates the userspace backend. */
    static synchronized Backend backend(Context context) {
        // The application context is kept rather than the caller's, because the backend outlives
        // any single caller.
        if (backend == null) backend = new GoBackend(context.getApplicationContext());
        return backend;
    }

    /** Parses a standard wg-quick style config string into an app config. */
    static Config parseConfig(String confText) throws Exception {
        return Config.parse(new BufferedReader(new StringReader(confText)));
    }

    /** Builds a WireGuard config programmatically for a Cloudflare WARP account. */
    static Config buildConfig(Warp.Account a, Server server) throws Exception {
        // Addresses are single-host prefixes: /32 for IPv4 and /128 for IPv6. The IPv6 address is
        // added only when the account has a non-empty value.
        Interface.Builder iface = new Interface.Builder()
                .parsePrivateKey(a.privateKey)
                .addAddress(InetNetwork.parse(a.addressV4 + "/32"))
                .parseDnsServers("1.1.1.1, 1.0.0.1")
                .setMtu(1280);
        if (a.addressV6 != null && !a.addressV6.isEmpty()) {
            iface.addAddress(InetNetwork.parse(a.addressV6 + "/128"));
        }

        Peer peer = new Peer.Builder()
                .setPublicKey(Key.fromBase64(a.peerPublicKey))
                .parseAllowedIPs("0.0.0.0/0, ::/0")
                .parseEndpoint(Endpoints.resolve(server, a.endpointHost))
                .setPersistentKeepalive(25)
                .build();

        return new Config.Builder()
                .setInterface(iface.build())
                .addPeer(peer)
                .build();
    }

    static void up(Context context, Config config) throws Exception {
        backend(context).setState(TUNNEL, Tunnel.State.UP, config);
    }

    static void down(Context context) throws Exception {
        backend(context).setState(TUNNEL, Tunnel.State.DOWN, null);
    }

    /**
     * Any backend failure is reported as DOWN, so callers cannot tell an error apart from a
     * stopped tunnel.
     */
    static Tunnel.State state(Context context) {
        try { return backend(context).getState(TUNNEL); }
        catch (Exception e) { return Tunnel.State.DOWN; }
    }

    /** Returns [rxBytes, txBytes] for the tunnel, or zeros if statistics are unavailable. */
    static long[] traffic(Context context) {
        try {
            // If getStatistics throws, or returns null and so causes an exception on the next
            // line, the exception is caught and {0, 0} is returned.
            Statistics s = backend(context).getStatistics(TUNNEL);
            return new long[]{ s.totalRx(), s.totalTx() };
        } catch (Exception e) { return new long[]{0, 0}; }
    }
}
