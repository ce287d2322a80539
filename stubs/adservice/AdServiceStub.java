/*
 * Stand-in for the DalviRel ad service: not the real service, only what the SDK asks of it, for the
 * start and the tests. It answers on loopback at a free port, serves sessions, the HTML wrapper and
 * fill requests for the ads registered with it, and keeps every request it got.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AdServiceStub {
    public static final String WRAPPER = "<html><body><div id=\"ad\">{{content}}</div></body></html>";

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final HttpServer server;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, String> ads = new ConcurrentHashMap<String, String>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public AdServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Registers the ad's HTML as the fill for the zone. */
    public void addAd(String zoneSlug, String html) {
        ads.put(zoneSlug, html);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, query, body));

        try {
            if (method.equals("POST") && path.equals("/api/sessions.json")) {
                if (new JSONObject(body).optString("app_token").isEmpty()) {
                    respond(exchange, 422, "{\"error\":\"app_token is missing\"}");
                } else {
                    String id = "session-" + nextId.getAndIncrement();
                    sessions.add(id);
                    respond(exchange, 201, new JSONObject().put("id", id).toString());
                }
            } else if (method.equals("GET") && path.equals("/android/wrapper.html")
                    && sessions.contains(queryParameter(query, "session_id"))) {
                respond(exchange, 200, WRAPPER);
            } else if (method.equals("POST") && path.equals("/api/fill_requests.json")
                    && sessions.contains(new JSONObject(body).optString("session_id"))) {
                String ad = ads.get(new JSONObject(body).optString("zone_slug"));
                JSONObject fill = new JSONObject().put("id", "fill-" + nextId.getAndIncrement()).put("filled", ad != null);
                respond(exchange, 201, ad == null ? fill.toString() : fill.put("content", ad).toString());
            } else {
                respond(exchange, 404, "not found");
            }
        } catch (Exception e) {
            respond(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private static String queryParameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
