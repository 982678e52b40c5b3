package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad server (the ad service itself is not rebuilt here). A small HTTP server on
 * localhost, started with a JSON file of ads and config:
 * <ul>
 *   <li>GET /ad?space_id=..: {"config": the file's config, "ads": the file's ads of that space};</li>
 *   <li>GET /reward: {"rewardVerify": true} with the request's ids;</li>
 *   <li>GET /files/NAME: the file NAME of the files folder, from a "bytes=N-" range if asked;</li>
 *   <li>any other GET (monitor, notice, event, record URLs): an empty answer.</li>
 * </ul>
 * Every request is recorded, so a run can see what reached the server. "{server}" in the ads file
 * stands for this server's address.
 */
public class AdServerStandIn {
    private final JSONObject data;
    private final File filesDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String baseUrl;

    public AdServerStandIn(String adsJson, File filesDir) throws Exception {
        this.data = new JSONObject(adsJson);
        this.filesDir = filesDir;
    }

    /** Starts on a free port of 127.0.0.1 and returns the server's address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /** The paths with their queries of the requests received so far that start with prefix. */
    public List<String> requests(String prefix) {
        List<String> found = new ArrayList<>();
        for (String r : requests) {
            if (r.startsWith(prefix)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = params(query);
        try {
            if (path.equals("/ad")) {
                JSONArray ads = new JSONArray();
                JSONArray all = data.optJSONArray("ads");
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (String.valueOf(all.getJSONObject(i).optLong("spaceId")).equals(params.get("space_id"))) {
                        ads.put(all.getJSONObject(i));
                    }
                }
                JSONObject answer = new JSONObject().put("config", data.optJSONObject("config")).put("ads", ads);
                send(exchange, 200, answer.toString().replace("{server}", baseUrl).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/reward")) {
                JSONObject answer = new JSONObject().put("rewardVerify", true)
                        .put("request_id", params.get("request_id")).put("track_id", params.get("track_id"));
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, new File(filesDir, path.substring("/files/".length())));
            } else {
                send(exchange, 200, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            byte[] rest = new byte[Math.max(bytes.length - from, 0)];
            System.arraycopy(bytes, Math.min(from, bytes.length), rest, 0, rest.length);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, rest);
        } else {
            send(exchange, 200, bytes);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
