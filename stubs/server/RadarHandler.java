// Stand-in for the radar tile servers (the Foreca map API and the NWS radar tiles), one handler of
// the local stand-in server. Relative to where it is mounted it answers:
//   POST authorize/token?user=&password=          {"access_token","expires_in"} or 401
//   GET  api/v1/capabilities                       image times around now for every layer id
//   GET  api/v1/image/tile/{z}/{x}/{y}/{time}/{id} a PNG computed from the tile and time
//   GET  nws/tile/{z}/{x}/{y}?start=&end=          the same PNG for the start time, no login
// The api/ calls need "Authorization: Bearer <token>" of a token it gave out (else 401).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RadarHandler implements HttpHandler {
    private static final int[] LAYER_IDS = {1, 5, 10, 20, 21, 22};
    private static final long STEP_MS = 15 * 60 * 1000;
    private static final int TOKEN_SECONDS = 3600;
    private final String user;
    private final String password;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /**
     * While set, tile requests answer 500.
     */
    public volatile boolean failTiles;

    public RadarHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Forgets every token it gave out, as a server restart would.
     */
    public void revokeTokens() {
        tokens.clear();
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String query = exchange.getRequestURI().getQuery();
        String[] parts = path.replaceFirst("^/", "").split("/");
        try {
            if (path.endsWith("authorize/token")) {
                if (!user.equals(param(query, "user")) || !password.equals(param(query, "password"))) {
                    send(exchange, 401, "text/plain", "bad login".getBytes());
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
                send(exchange, 200, "application/json", ("{\"access_token\":\"" + token + "\",\"expires_in\":" + TOKEN_SECONDS + "}").getBytes());
            } else if (path.startsWith("nws/tile/")) {
                long time = utc().parse(param(query, "start")).getTime();
                send(exchange, 200, "image/png", tile(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[2]), time, 0));
            } else if (!authorized(exchange)) {
                send(exchange, 401, "text/plain", "unauthorized".getBytes());
            } else if (path.equals("api/v1/capabilities")) {
                send(exchange, 200, "application/json", capabilities(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("api/v1/image/tile/") && parts.length == 9) {
                if (failTiles) {
                    send(exchange, 500, "text/plain", "tile failed".getBytes());
                    return;
                }
                long time = utc().parse(parts[7]).getTime();
                send(exchange, 200, "image/png", tile(Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), Integer.parseInt(parts[4]), time, Integer.parseInt(parts[8])));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (ParseException | NumberFormatException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes());
        }
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /**
     * Images every 15 minutes from 2 hours before the current one to 1 hour after it.
     */
    static String capabilities(long now) {
        SimpleDateFormat format = utc();
        long current = now / STEP_MS * STEP_MS;
        StringBuilder times = new StringBuilder();
        for (int i = -8; i <= 4; i++) {
            times.append(i == -8 ? "" : ",").append('"').append(format.format(current + i * STEP_MS)).append('"');
        }
        StringBuilder json = new StringBuilder("{\"images\":[");
        for (int id : LAYER_IDS) {
            json.append(id == LAYER_IDS[0] ? "" : ",").append("{\"id\":").append(id).append(",\"times\":{\"available\":[")
                .append(times).append("],\"current\":\"").append(format.format(current)).append("\"}}");
        }
        return json.append("]}").toString();
    }

    /**
     * A 256 px PNG of rain bands that drift east with time: the same place and time give the same
     * colour at every zoom.
     */
    public static byte[] tile(int x, int y, int z, long time, int layerId) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        double size = 256.0 * (1 << z);
        double shift = time / (3 * 3600000.0) + layerId / 7.0;
        for (int py = 0; py < 256; py++) {
            double v = (y * 256 + py + 0.5) / size;
            for (int px = 0; px < 256; px++) {
                double u = (x * 256 + px + 0.5) / size;
                double rain = Math.sin(2 * Math.PI * (12 * u - shift)) * Math.sin(2 * Math.PI * 9 * v);
                image.setRGB(px, py, rain > 0.6 ? 0xC02050FF : rain > 0.2 ? 0x8040A0FF : 0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
