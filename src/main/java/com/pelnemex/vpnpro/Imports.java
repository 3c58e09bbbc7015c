package com.pelnemex.vpnpro;

import android.content.Context;
import android.net.Uri;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** WireGuard configs the user imported, kept as .conf files in the app's private storage. */
final class Imports {

    private Imports() {}

    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "imports");
        // The result is not checked. If the folder is missing, listFiles in all() gives null and
        // the list comes back empty.
        dir.mkdirs();
        return dir;
    }

    /** Reads a .conf through the ContentResolver; saved under the file's name without ".conf". */
    static String save(Context context, Uri uri, String displayName) throws Exception {
        // The check ignores case, so "Home.CONF" becomes "Home". Other names are kept as given.
        String name = displayName.toLowerCase(Locale.US).endsWith(".conf")
                ? displayName.substring(0, displayName.length() - ".conf".length()) : displayName;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return saveText(context, read(in), name);
        }
    }

    /** Keeps pasted text once it parses as a config with an Endpoint; returns the saved name. */
    static String saveText(Context context, String conf, String name) throws Exception {
        // Parses first, so text that is not a config with an Endpoint throws before any file is
        // written.
        endpoint(conf);
        // The name becomes a file name, so characters a path could use are replaced.
        String saved = name.replaceAll("[^A-Za-z0-9 ._-]", "_");
        // Saving under a name already used overwrites that file.
        try (OutputStream out = new FileOutputStream(new File(dir(context), saved + ".conf"))) {
            out.write(conf.getBytes(StandardCharsets.UTF_8));
        }
        return saved;
    }

    static void delete(Context context, String name) {
        new File(dir(context), name + ".conf").delete();
    }

    /** The stored configs; a two-letter prefix such as "SG-" gives the country and flag. */
    static List<Server> all(Context context) {
        List<Server> out = new ArrayList<>();
        File[] files = dir(context).listFiles();
        if (files == null) return out;
        // Sorted by file name, so the list order is the same on every load.
        Arrays.sort(files);
        for (File f : files) {
            // Strips the five characters of ".conf". Every file here is written by saveText with
            // that ending.
            String name = f.getName().substring(0, f.getName().length() - ".conf".length());
            try (InputStream in = new FileInputStream(f)) {
                String conf = read(in);
                InetEndpoint e = endpoint(conf);
                // For "SG-oracle", cc is "SG" and the country is "Singapore". "home" gets no code
                // and shows as "Imported".
                String cc = name.matches("[A-Za-z]{2}[-_ ].*")
                        ? name.substring(0, 2).toUpperCase(Locale.US) : null;
                String country = cc == null ? "Imported"
                        : new Locale("", cc).getDisplayCountry(Locale.US);
                out.add(Server.importedWireGuard(name, e.getHost(), e.getPort(), conf, country, cc));
            } catch (Exception ignored) {
                // A file that can't be read or parsed any more is left out.
            }
        }
        return out;
    }

    /** The first peer Endpoint; throws with a message for the screen when there is none. */
    private static InetEndpoint endpoint(String conf) throws Exception {
        try {
            for (Peer p : VpnManager.parseConfig(conf).getPeers()) {
                // Peers without an Endpoint are passed over; the first peer that has one wins.
                if (p.getEndpoint().isPresent()) return p.getEndpoint().get();
            }
        } catch (BadConfigException e) {
            // Gives text such as "Not a WireGuard config: UNKNOWN_SECTION  hello world", which the
            // screen shows as it is.
            throw new Exception("Not a WireGuard config: " + e.getReason() + " "
                    + e.getLocation().getName() + (e.getText() == null ? "" : " " + e.getText()));
        }
        throw new Exception("The config has no Endpoint");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Loops until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
