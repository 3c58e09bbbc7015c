/*
 * Fetches a plain-text key=value trace page over HTTP and copies its ip, loc, colo and warp lines
 * into a Trace; also formats byte counts for display. trace() is synchronous and can block for
 * several seconds under its connect and read timeouts, so it belongs off the main thread. Any
 * failure still returns a Trace, with ip set to "unavailable" and the other fields at their
 * defaults.
 */
package com.pelnemex.vpnpro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class Net {

    /** Cloudflare trace endpoint; reports the public IP, location and WARP status. */
    private static final String TRACE_URL = System.getProperty("vpnpro.trace", "https://www.cloudflare.com/cdn-cgi/trace");

    private Net() {}

    /**
     * Defaults of "-" and rttMs -1 let a partial or failed result be shown as is; rttMs stays -1
     * unless the whole body was read.
     */
    static final class Trace {
        String ip = "-";
        String country = "-";
        String colo = "-";
        boolean warp;
        long rttMs = -1;
    }

    static Trace trace() {
        Trace result = new Trace();
        long start = System.currentTimeMillis();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(TRACE_URL).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "2CR-VPN-PRO");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines without '=' are skipped; the key ends at the first '=', so a value may
                    // itself contain '='. Keys not in the switch are ignored.
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq);
                    String value = line.substring(eq + 1);
                    switch (key) {
                        case "ip":
                            result.ip = value;
                            break;
                        case "loc":
                            result.country = value;
                            break;
                        case "colo":
                            result.colo = value;
                            break;
                        case "warp":
                            // Only "on" or "plus" set warp; "off" or any other value leaves it
                            // false.
                            result.warp = "on".equals(value) || "plus".equals(value);
                            break;
                    }
                }
            }
            // Timed from before the connection opens to the end of the body, so it includes
            // connection setup, not just one round trip.
            result.rttMs = System.currentTimeMillis() - start;
        } catch (Exception e) {
            result.ip = "unavailable";
        } finally {
            if (con != null) con.disconnect();
        }
        return result;
    }

    /**
     * Below 1024 the raw count is returned with " B"; otherwise the value is divided by 1024 until
     * under 1024 or the unit reaches TB. Example: 5000000 gives 4882.8 KB, then 4.77 MB, printed
     * "4.8 MB".
     */
    static String humanBytes(long value) {
        if (value < 1024) return value + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = value / 1024.0;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f %s", v, units[i]);
    }
}
