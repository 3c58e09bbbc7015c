package com.pelnemex.vpnpro;

/**
 * A server the user can pick: the auto route, a Cloudflare WARP anycast edge,
 * a WireGuard server shipped in the app, or a WireGuard config imported by the user.
 */
final class Server {
    /** Stable id used for persisting the selection. */
    final String id;
    /** Shown as the primary label. */
    final String name;
    /** Country label; also used for search. */
    final String country;
    /** ISO alpha-2, may be {@code null} for plain anycast edges. */
    final String cc;
    /** Endpoint host and port. {@code null} for the auto pick. */
    final String host;
    final int port;
    final boolean auto;

    /**
     * The wg.conf text for built-in and imported servers. When non-null the VPN
     * connects with this config instead of the WARP account.
     */
    final String wgConf;
    /** Imported by the user (.conf / pasted); removable. */
    final boolean imported;

    private Server(String id, String name, String country, String cc, String host, int port,
            String wgConf, boolean auto, boolean imported) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.cc = cc;
        this.host = host;
        this.port = port;
        this.wgConf = wgConf;
        this.auto = auto;
        this.imported = imported;
    }

    static Server auto() {
        // The auto pick has null host and cc, so callers must check auto before using host.
        return new Server("auto", "Auto  -  Fastest Route", "Anycast", null, null, 0, null, true, false);
    }

    /** A Cloudflare WARP edge from the {@link Endpoints} list (needs the account). */
    static Server warp(String city, String host, int port) {
        // The id embeds host and port, so two edges on one host stay distinct.
        return new Server("wg:" + host + ":" + port, city, "Anycast", null, host, port, null, false, false);
    }

    /** A WireGuard server shipped in the APK, see {@link MyServers}. */
    static Server builtIn(String name, String host, int port, String wgConf,
            String country, String cc) {
        // Ids are keyed by name, so two built-ins with the same name would collide.
        return new Server("mine:" + name, name, country, cc, host, port, wgConf, false, false);
    }

    /** A portable WireGuard config imported by the user from a .conf file or pasted text. */
    static Server importedWireGuard(String name, String host, int port, String wgConf,
            String country, String cc) {
        // A separate prefix keeps an imported config from sharing an id with a built-in of the
        // same name.
        return new Server("impwg:" + name, name, country, cc, host, port, wgConf, false, true);
    }

    /** {@code host:port}, or "auto" for the auto pick. */
    String address() {
        return auto ? "auto" : host + ":" + port;
    }

    boolean isPrivate() {
        // Any server carrying its own config counts as private, built-in or imported.
        return wgConf != null;
    }

    /** Emoji flag for the country code; a folder for imports without one, otherwise a globe. */
    String flag() {
        // Imports without a two-letter code get a folder; everything else falls back to a globe.
        if (cc == null || cc.length() != 2) return imported ? "📁" : "🌐";
        char a = Character.toUpperCase(cc.charAt(0));
        char b = Character.toUpperCase(cc.charAt(1));
        if (a < 'A' || a > 'Z' || b < 'A' || b > 'Z') return "🌐";
        // Regional indicator symbols start at U+1F1E6 for 'A'.
        int base = 0x1F1E6 - 'A';
        // Each letter maps to a regional indicator; "us" becomes the pair for U and S.
        return new String(Character.toChars(base + a)) + new String(Character.toChars(base + b));
    }
}
