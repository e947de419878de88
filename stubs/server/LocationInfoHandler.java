package server;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's location-info script: answers request=locationInfo for a location id,
 * for "auto" (the location data/weather.json's "auto" gives the requesting address) or for
 * lat/lon (the nearest location), from the locations in data/weather.json.
 */
final class LocationInfoHandler {
    private static final String[] FIELDS = {"name", "timeZone", "latitude", "longitude", "country", "cityId", "landscapes"};

    private final JSONObject data;

    LocationInfoHandler(LocalServer server) throws IOException, JSONException {
        data = server.readData("weather.json");
        server.addHandler("/api?request=locationInfo", this::handle);
    }

    private LocalServer.Response handle(Map<String, String> query, String from) throws JSONException {
        JSONObject locations = data.getJSONObject("locations");
        String id = query.get("location");
        if ("auto".equals(id)) {
            id = data.getJSONObject("auto").optString(from, null);
        } else if (id == null && query.containsKey("lat")) {
            id = nearest(locations, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } else if (id != null) {
            id = id.replace("gn:", "");
        }
        JSONObject location = id == null ? null : locations.optJSONObject(id);
        if (location == null) return LocalServer.error(404, "locationNotFound", "Unknown location " + id + " for " + from);
        JSONObject info = new JSONObject().put("id", id).put("icao", location.getJSONObject("station").getString("id"));
        for (String field : FIELDS) {
            if (location.has(field)) info.put(field, location.get(field));
        }
        return new LocalServer.Response(200, new JSONObject().put("location", info).toString());
    }

    private static String nearest(JSONObject locations, double lat, double lon) throws JSONException {
        String result = null;
        double best = Double.MAX_VALUE;
        for (Iterator<String> it = locations.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject location = locations.getJSONObject(id);
            double dLat = location.getDouble("latitude") - lat;
            double dLon = (location.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                result = id;
            }
        }
        return result;
    }
}
