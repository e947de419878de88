package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's servers (not to be had here): a small HTTP server on 127.0.0.1 that
 * computes its answers from the data files in stubs/server/data (the system property server.data
 * may name another folder). A handler is found by path and request parameter
 * ("/api?request=current"), else by path alone ("/tiles").
 */
public final class LocalServer {
    public interface Handler {
        /**
         * from: the address of the client.
         */
        Response handle(Map<String, String> query, String from) throws IOException, JSONException;
    }

    public static final class Response {
        final int status;
        final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The radar server's login, under getUrl() + "/radar/".
     */
    public static final String RADAR_USER = "radar";
    public static final String RADAR_PASSWORD = "radar-password";

    private final HttpServer http;
    private final File dataDir = new File(System.getProperty("server.data", "stubs/server/data"));
    private final Map<String, Handler> handlers = new HashMap<>();
    /**
     * The path and query of every request the handlers got, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * Port 0 takes a free one.
     */
    public LocalServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        new WeatherHandler(this);
        http.createContext("/radar/", new RadarHandler(RADAR_USER, RADAR_PASSWORD));
        new LocationInfoHandler(this);
        http.createContext("/icons/", new IconHandler());
        new LandscapeHandler(this);
    }

    public void addHandler(String route, Handler handler) {
        handlers.put(route, handler);
    }

    public JSONObject readData(String fileName) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, fileName).toPath()), StandardCharsets.UTF_8));
    }

    public static Response error(int status, String id, String message) throws JSONException {
        JSONObject error = new JSONObject().put("id", id).put("message", message);
        return new Response(status, new JSONObject().put("error", error).toString());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq == -1 ? pair : pair.substring(0, eq)), eq == -1 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        Handler handler = handlers.get(path + "?request=" + query.get("request"));
        if (handler == null) handler = handlers.get(path);
        Response response;
        try {
            response = handler == null ? error(404, "notFound", "No handler for " + path) : handler.handle(query, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (IOException | JSONException | RuntimeException e) {
            response = new Response(500, String.valueOf(e));
        }
        byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
