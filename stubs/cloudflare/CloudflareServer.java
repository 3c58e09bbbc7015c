/*
 * Stand-in for Cloudflare's client API (WARP device registration) and its trace page, neither of
 * which can be reached from here. It serves both on 127.0.0.1 with the JDK's HTTP server:
 * POST /reg registers a device, PUT /reg/<id> records warp_enabled for it, GET /cdn-cgi/trace
 * reports the caller. Point the app's vpnpro.api at url() and vpnpro.trace at url() + TRACE.
 */
package cloudflare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudflareServer {

    public static final String TRACE = "/cdn-cgi/trace";

    private final HttpServer http;
    private final String loc;
    private final String colo;
    private final String endpoint;
    /** Registered devices by id: {token, warp_enabled}. */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();

    private CloudflareServer(String loc, String colo, String endpoint) throws IOException {
        this.loc = loc;
        this.colo = colo;
        this.endpoint = endpoint;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Serves on a free port; trace reports loc and colo, registrations get endpoint "host:port". */
    public static CloudflareServer start(String loc, String colo, String endpoint) throws IOException {
        return new CloudflareServer(loc, colo, endpoint);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public int deviceCount() {
        return devices.size();
    }

    /** The warp_enabled that the device last set, or null when it set none or is unknown. */
    public String warpEnabled(String deviceId) {
        String[] device = devices.get(deviceId);
        return device == null ? null : device[1];
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && path.equals(TRACE)) {
                // The trace always reports warp=off, even for requests sent through the tunnel,
                // unlike Cloudflare's trace page, which reports warp=on for traffic that arrives
                // over WARP.
                send(ex, 200, "ip=" + ex.getRemoteAddress().getAddress().getHostAddress()
                        + "\nloc=" + loc + "\ncolo=" + colo + "\nwarp=off\n");
            } else if (method.equals("POST") && path.equals("/reg")) {
                register(ex, new JSONObject(body));
            } else if (method.equals("PUT") && path.startsWith("/reg/")) {
                update(ex, path.substring("/reg/".length()), new JSONObject(body));
            } else {
                send(ex, 404, error("no such endpoint: " + method + " " + path));
            }
        } catch (Exception e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void register(HttpExchange ex, JSONObject req) throws Exception {
        try {
            Key.fromBase64(req.optString("key"));
        } catch (Exception e) {
            send(ex, 400, error("key is not a WireGuard public key"));
            return;
        }
        String id = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        int n;
        synchronized (devices) {
            n = devices.size() + 2;
            devices.put(id, new String[]{token, null});
        }
        JSONObject addresses = new JSONObject()
                .put("v4", "172.16." + (n / 256) + "." + (n % 256))
                .put("v6", "fd01:5ca1:ab1e::" + Integer.toHexString(n));
        JSONObject peer = new JSONObject()
                .put("public_key", new KeyPair().getPublicKey().toBase64())
                .put("endpoint", new JSONObject().put("host", endpoint));
        JSONObject config = new JSONObject()
                .put("peers", new JSONArray().put(peer))
                .put("interface", new JSONObject().put("addresses", addresses));
        send(ex, 200, new JSONObject().put("id", id).put("token", token).put("config", config)
                .toString());
    }

    private void update(HttpExchange ex, String id, JSONObject req) throws Exception {
        String[] device = devices.get(id);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (device == null || !("Bearer " + device[0]).equals(auth)) {
            send(ex, 401, error("unauthorized"));
            return;
        }
        if (req.has("warp_enabled")) device[1] = String.valueOf(req.getBoolean("warp_enabled"));
        send(ex, 200, new JSONObject().put("id", id).put("warp_enabled", device[1]).toString());
    }

    private static String error(String message) {
        return "{\"success\":false,\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
