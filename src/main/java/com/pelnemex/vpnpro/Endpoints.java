package com.pelnemex.vpnpro;

import java.util.ArrayList;
import java.util.List;

/** Cloudflare WARP anycast ingress edges, on the UDP ports WARP's WireGuard listens on. */
final class Endpoints {

    private Endpoints() {}

    /** {label, host, port}; one host stands with each of its ports. */
    private static final Object[][] EDGES = new Object[][] {
            {"Engage  -  UDP 2408", "162.159.192.1", 2408},
            {"Engage  -  UDP 500", "162.159.192.1", 500},
            {"Engage  -  UDP 1701", "162.159.192.1", 1701},
            {"Engage  -  UDP 4500", "162.159.192.1", 4500},
            {"Ingress  -  UDP 2408", "162.159.193.1", 2408},
            {"Ingress  -  UDP 4500", "162.159.193.1", 4500},
    };

    static List<Server> all() {
        List<Server> out = new ArrayList<>();
        // Each row is cast by position: a label String, a host String, then an Integer port. A row
        // of any other shape throws ClassCastException.
        for (Object[] e : EDGES) out.add(Server.warp((String) e[0], (String) e[1], (Integer) e[2]));
        return out;
    }

    static int count() {
        return EDGES.length;
    }

    /** The "host:port" to dial: the account's own endpoint for the auto pick, else the edge's. */
    static String resolve(Server server, String accountEndpoint) {
        // The auto pick's own address() shows as "auto" on the home screen, so it is never
        // dialled.
        return server.auto ? accountEndpoint : server.address();
    }
}
