package com.pelnemex.vpnpro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Curated WireGuard servers that ship inside the app.
 *
 * <p>Each row is {name, country, country code, wg-quick config text}. The
 * endpoint host and port are read out of the config's {@code Endpoint} line.
 */
final class MyServers {

    /**
     * Static holder only; no instances.
     */
    private MyServers() {}

    private static final String[][] SERVERS = new String[][] {
    };

    /** Build the Server list. Cheap; called from {@link Catalog}. */
    static List<Server> all() {
        List<Server> out = new ArrayList<>();
        // Rows with no usable Endpoint line are dropped, so the list can be shorter than SERVERS.
        for (String[] row : SERVERS) {
            Server s = build(row[0], row[1], row[2], row[3]);
            if (s != null) out.add(s);
        }
        return out;
    }

    static boolean isEmpty() {
        return SERVERS.length == 0;
    }

    private static Server build(String name, String countryName, String cc, String conf) {
        // Pull the endpoint out of the config so we can populate Server.host/port.
        // Without a ":port" suffix the whole value is the host and the default port stays.
        String host = "";
        int port = 51820;
        // Only the first Endpoint line counts; the loop breaks after it.
        for (String line : conf.split("\n")) {
            String t = line.trim();
            if (!t.toLowerCase(Locale.US).startsWith("endpoint")) continue;
            int eq = t.indexOf('=');
            if (eq < 0) continue;
            String val = t.substring(eq + 1).trim();
            // lastIndexOf keeps a colon inside the host, so "a:b:51821" gives host "a:b" and port
            // 51821.
            int colon = val.lastIndexOf(':');
            if (colon > 0) {
                host = val.substring(0, colon);
                // A non-numeric port leaves the default 51820 in place.
                try { port = Integer.parseInt(val.substring(colon + 1).trim()); }
                catch (NumberFormatException ignore) {}
            } else {
                host = val;
            }
            break;
        }
        // No Endpoint line, or an empty value, yields no Server at all.
        if (host.isEmpty()) return null;
        return Server.builtIn(name, host, port, conf, countryName, cc);
    }
}
