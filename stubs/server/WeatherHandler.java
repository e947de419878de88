package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's weather script: answers request=current|forecast|nowcasting for a
 * location (and provider) from data/weather.json. Each location has a temperature range over the
 * local day, steady humidity, pressure and wind, and a sky per equal part of the day; a provider
 * has the requests it serves, its maxAge and a temperature bias. A current answer is the weather
 * now (with its station, and the nowcasting for foreca-nowcasting), a forecast 16 three-hour
 * intervals from the local slot of now, a nowcasting 8 quarter-hour intervals. A sky may carry the
 * chance of its precipitation (probability).
 */
final class WeatherHandler {
    private static final long MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;

    private final JSONObject data;

    WeatherHandler(LocalServer server) throws IOException, JSONException {
        data = server.readData("weather.json");
        for (String request : new String[]{"current", "forecast", "nowcasting"}) {
            server.addHandler("/api?request=" + request, this::handle);
        }
    }

    private LocalServer.Response handle(Map<String, String> query, String from) throws JSONException {
        String request = query.get("request");
        String locationId = String.valueOf(query.get("location")).replace("gn:", "");
        JSONObject location = data.getJSONObject("locations").optJSONObject(locationId);
        if (location == null) return LocalServer.error(404, "locationNotFound", "Unknown location " + locationId);
        String providerId = query.get("provider");
        if (providerId == null) providerId = "nowcasting".equals(request) ? "foreca-nowcasting" : location.getJSONObject("providers").getString(request);
        JSONObject provider = data.getJSONObject("providers").optJSONObject(providerId);
        if (provider == null || !serves(provider, request)) {
            return LocalServer.error(400, "providerNotSupported", providerId + " does not serve " + request);
        }
        long now = System.currentTimeMillis();
        JSONObject weather = new JSONObject()
                .put("provider", new JSONObject().put("id", providerId))
                .put("updateTime", value(format(now - now % (10 * MINUTE))));
        JSONObject response = new JSONObject().put("weather", weather)
                .put("httpHeaders", new JSONObject().put("maxAge", provider.getInt("maxAge")));
        long quarter = now - now % (15 * MINUTE);
        if ("current".equals(request)) {
            moment(weather, location, provider, now);
            weather.put("station", location.getJSONObject("station"));
            if ("foreca-nowcasting".equals(providerId)) {
                response.put("nowcasting", new JSONObject().put("intervals", intervals(location, provider, quarter, 15 * MINUTE, 8)));
            }
        } else {
            long localTime = now + (long) (location.getDouble("timeZone") * HOUR);
            long start = "forecast".equals(request) ? now - localTime % (3 * HOUR) : quarter;
            weather.put("format", "intervals");
            weather.put("intervals", "forecast".equals(request) ? intervals(location, provider, start, 3 * HOUR, 16) : intervals(location, provider, start, 15 * MINUTE, 8));
        }
        return new LocalServer.Response(200, response.toString());
    }

    private JSONObject intervals(JSONObject location, JSONObject provider, long start, long step, int count) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            long t = start + i * step;
            JSONObject node = new JSONObject().put("start", format(t));
            moment(node, location, provider, t + step / 2);
            list.put(node);
        }
        String finish = format(start + count * step);
        list.getJSONObject(count - 1).put("finish", finish);
        return new JSONObject().put("finish", finish).put("interval", list);
    }

    private void moment(JSONObject node, JSONObject location, JSONObject provider, long time) throws JSONException {
        double hour = ((time / (double) HOUR + location.getDouble("timeZone")) % 24 + 24) % 24;
        JSONArray range = location.getJSONArray("temperature");
        double min = range.getDouble(0);
        double max = range.getDouble(1);
        double temperature = min + (max - min) * (1 - Math.cos(2 * Math.PI * (hour - 3) / 24)) / 2 + provider.getDouble("bias");
        JSONArray day = location.getJSONArray("day");
        JSONObject slot = day.getJSONObject((int) (hour * day.length() / 24));
        JSONObject wind = location.getJSONObject("wind");
        JSONObject precipitation = new JSONObject().put("mode", slot.optString("precipitation", "no"));
        if (slot.has("rate")) precipitation.put("amount", value(slot.getDouble("rate")));
        if (slot.has("probability")) precipitation.put("probability", value(slot.getDouble("probability")));
        JSONObject sky = new JSONObject().put("clouds", value(slot.getString("clouds"))).put("precipitation", precipitation);
        if (slot.has("thunderstorm")) sky.put("thunderstorm", value(slot.getString("thunderstorm")));
        node.put("temperature", value(Math.round(temperature * 10) / 10.0))
                .put("humidity", value(location.getInt("humidity")))
                .put("pressure", value(location.getInt("pressure")))
                .put("wind", new JSONObject().put("speed", value(wind.getDouble("speed"))).put("direction", value(wind.getInt("direction"))))
                .put("sky", sky);
    }

    private static boolean serves(JSONObject provider, String request) throws JSONException {
        JSONArray requests = provider.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getString(i).equals(request)) return true;
        }
        return false;
    }

    private static JSONObject value(Object value) throws JSONException {
        return new JSONObject().put("value", value);
    }

    private static String format(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(time);
    }
}
