package server;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's landscape showcase script: answers request=showcase&version=N with the
 * groups of data/landscapes.json, each with the landscapes (id, name) that exist since that
 * version or earlier; a group left empty is left out.
 */
final class LandscapeHandler {
    private final JSONObject data;

    LandscapeHandler(LocalServer server) throws IOException, JSONException {
        data = server.readData("landscapes.json");
        server.addHandler("/api?request=showcase", this::showcase);
    }

    private LocalServer.Response showcase(Map<String, String> query, String from) throws JSONException {
        int version = Integer.parseInt(query.getOrDefault("version", "1"));
        JSONObject landscapes = data.getJSONObject("landscapes");
        JSONArray groups = new JSONArray();
        JSONArray showcase = data.getJSONArray("showcase");
        for (int i = 0; i < showcase.length(); i++) {
            JSONObject group = showcase.getJSONObject(i);
            JSONArray items = new JSONArray();
            JSONArray ids = group.getJSONArray("landscapes");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject landscape = landscapes.getJSONObject(ids.getString(j));
                if (landscape.getInt("since") > version) continue;
                items.put(new JSONObject().put("id", ids.getString(j)).put("name", landscape.getString("name")));
            }
            if (items.length() == 0) continue;
            groups.put(new JSONObject().put("id", group.getString("id")).put("title", group.getString("title")).put("landscapes", items));
        }
        return new LocalServer.Response(200, new JSONObject().put("groups", groups).toString());
    }
}
