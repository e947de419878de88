/*
 * Keeps the provider link read from JSON and writes it back only when a url is set.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * {url}: the provider's page for this weather.
 */
public class WeatherLink {
    private String url;

    public String getUrl() {
        return url;
    }

    public void readJson(JSONObject json) {
        url = JsonUtil.getString(json, "url");
    }

    public JSONObject toJson() {
        // Returns null rather than an empty object, so callers can omit the key.
        if (url == null) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "url", url);
        return json;
    }
}
