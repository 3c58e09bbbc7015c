/*
 * Obtains a WireGuard account from the Cloudflare client API and keeps it in Prefs so that later
 * starts reuse it. ensure() first tries load(); if the stored keys still decode, it returns them,
 * and otherwise it clears any stored account, calls register(), and saves the result. register()
 * creates a key pair locally, sends only the public key in a JSON POST, and reads the peer key,
 * addresses and endpoint from the reply. It then tries to enable WARP with a PUT that uses the
 * returned id and token. Both requests go through request(), which sets the client headers and
 * turns any HTTP status of 400 or more into an exception.
 */
package com.pelnemex.vpnpro;

import android.content.Context;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Provisions a free Cloudflare WARP (WireGuard) account against the public
 * Cloudflare client API. The resulting WireGuard keys, peer pubkey and
 * assigned addresses are cached in Prefs and reused.
 */
final class Warp {

    /**
     * The API base URL can be overridden with the vpnpro.api system property; otherwise the
     * built-in default is used.
     */
    private static final String API = System.getProperty("vpnpro.api", "https://api.cloudflareclient.com/v0a2158");
    private static final String CLIENT_VERSION = "a-6.30-2158";
    private static final String USER_AGENT = "okhttp/3.12.1";
    private static final int TIMEOUT_MS = 20_000;

    private Warp() {}

    /**
     * Plain holder for the values written by save() and read by load(). addressV6, deviceId and
     * token may be null.
     */
    static final class Account {
        String privateKey;
        String peerPublicKey;
        String addressV4;
        String addressV6;
        String endpointHost;
        String deviceId;
        String token;
    }

    /** Loads an existing cached account, or returns null if not yet provisioned. */
    static Account load(Context ctx) {
        Prefs p = new Prefs(ctx);
        String priv = p.get(Prefs.KEY_PRIVATE, null);
        String pub = p.get(Prefs.KEY_PEER_PUBLIC, null);
        String v4 = p.get(Prefs.KEY_ADDR_V4, null);
        // The private key, peer public key and IPv4 address are all needed to build a config, so
        // if any of them is missing the account counts as not provisioned. The remaining fields
        // fall back to null or to the default endpoint.
        if (priv == null || pub == null || v4 == null) return null;
        Account a = new Account();
        a.privateKey = priv;
        a.peerPublicKey = pub;
        a.addressV4 = v4;
        a.addressV6 = p.get(Prefs.KEY_ADDR_V6, null);
        a.endpointHost = p.get(Prefs.KEY_ENDPOINT_HOST, "engage.cloudflareclient.com:2408");
        a.deviceId = p.get(Prefs.KEY_DEVICE_ID, null);
        a.token = p.get(Prefs.KEY_TOKEN, null);
        return a;
    }

    static void save(Context ctx, Account a) {
        Prefs p = new Prefs(ctx);
        p.set(Prefs.KEY_PRIVATE, a.privateKey);
        p.set(Prefs.KEY_PEER_PUBLIC, a.peerPublicKey);
        p.set(Prefs.KEY_ADDR_V4, a.addressV4);
        p.set(Prefs.KEY_ADDR_V6, a.addressV6);
        p.set(Prefs.KEY_ENDPOINT_HOST, a.endpointHost);
        p.set(Prefs.KEY_DEVICE_ID, a.deviceId);
        p.set(Prefs.KEY_TOKEN, a.token);
    }

    /** Returns a cached account, registering a fresh one if needed. */
    static Account ensure(Context ctx) throws Exception {
        Account a = load(ctx);
        // A cached account is reused while its keys decode; the network is contacted only when
        // none is stored or a broken one has been wiped.
        if (a != null && isValidKey(a.privateKey) && isValidKey(a.peerPublicKey)) return a;
        if (a != null) reset(ctx);
        a = register();
        // The new account is saved before it is returned, so the next call to ensure() finds it
        // and does not contact the network.
        save(ctx, a);
        return a;
    }

    /** Wipes cached keys so the next ensure() registers a brand-new account. */
    static void reset(Context ctx) {
        new Prefs(ctx).clearAccount();
    }

    private static Account register() throws Exception {
        // The private key stays on the device; only the base64 public half is sent in the request
        // body.
        KeyPair kp = new KeyPair();
        String pubKeyB64 = kp.getPublicKey().toBase64();

        JSONObject body = new JSONObject();
        body.put("key", pubKeyB64);
        body.put("install_id", "");
        body.put("fcm_token", "");
        body.put("tos", iso8601Now());
        body.put("model", "PC");
        body.put("serial_number", "");
        body.put("locale", "en_US");

        // No bearer token is sent when registering; the device id and token arrive in this
        // response.
        String resp = post(API + "/reg", body.toString(), null);
        JSONObject root = new JSONObject(resp);
        JSONObject config = root.getJSONObject("config");
        // Only the first peer in the list is used. A missing config, peers, interface or addresses
        // key, or an empty peers array, makes the getter throw, and register fails.
        JSONObject peer = config.getJSONArray("peers").getJSONObject(0);
        JSONObject iface = config.getJSONObject("interface");
        JSONObject addrs = iface.getJSONObject("addresses");

        Account a = new Account();
        a.privateKey = kp.getPrivateKey().toBase64();
        a.peerPublicKey = peer.getString("public_key");
        a.addressV4 = addrs.getString("v4");
        // optString returns the given fallback when a key is absent, so a missing v6, id or token
        // becomes null instead of raising an error.
        a.addressV6 = addrs.optString("v6", null);
        a.endpointHost = peer.getJSONObject("endpoint").optString("host", "engage.cloudflareclient.com:2408");
        a.deviceId = root.optString("id", null);
        a.token = root.optString("token", null);

        // Enable WARP on the new registration; a failure here is ignored.
        if (a.deviceId != null && a.token != null) {
            try { enableWarp(a.deviceId, a.token); } catch (Exception ignored) {}
        }
        return a;
    }

    private static String post(String url, String jsonBody, String bearer) throws Exception {
        return request("POST", url, jsonBody, bearer);
    }

    private static String enableWarp(String deviceId, String token) throws Exception {
        JSONObject body = new JSONObject();
        body.put("warp_enabled", true);
        // The device id goes into the path and the registration token is sent as the bearer.
        return request("PUT", API + "/reg/" + deviceId, body.toString(), token);
    }

    private static String request(String method, String url, String jsonBody, String bearer) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("CF-Client-Version", CLIENT_VERSION);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            if (bearer != null) conn.setRequestProperty("Authorization", "Bearer " + bearer);
            // Fixed-length streaming sends the exact byte count as Content-Length. The count is
            // taken from the UTF-8 bytes, not from the string length, so non-ASCII characters are
            // counted correctly.
            if (jsonBody != null) {
                conn.setDoOutput(true);
                byte[] data = jsonBody.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            }
            int code = conn.getResponseCode();
            // For status 400 or above, the body is read from the error stream, which can be null.
            // read() turns null into an empty string so the exception message can still be built.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String resp = read(is);
            if (code >= 400) throw new Exception("Cloudflare API HTTP " + code + ": " + resp);
            return resp;
        } finally {
            // disconnect runs on success and on failure alike, after the body has been fully read.
            conn.disconnect();
        }
    }

    private static String read(InputStream is) throws Exception {
        // readLine drops line breaks, so a multi-line body is joined into a single line. This does
        // not affect JSON parsing, because raw newlines in JSON appear only as whitespace between
        // tokens.
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private static String iso8601Now() {
        // The literal 'Z' is correct only because the next line sets the formatter's zone to UTC.
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Sanity check that a base64 string decodes to a WireGuard key. */
    static boolean isValidKey(String b64) {
        // Any exception from decoding, such as malformed base64 or a wrong key length, counts as
        // an invalid key.
        try { Key.fromBase64(b64); return true; } catch (Exception e) { return false; }
    }
}
