/*
 * Wraps the water temperature number as a JSON entity. Provided, cleared, read and written all go
 * through that single number.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * {temperature: {value: °C}} of nearby open water.
 */
public class Water extends YoDataEntity {
    public final YoNumber temperature = new YoNumber();

    public void setContent(Water water) {
        temperature.setNumber(water.temperature);
    }

    @Override
    public boolean isProvided() {
        return temperature.isProvided();
    }

    @Override
    public void clear() {
        temperature.clear();
    }

    @Override
    public void reflectJson(JSONObject json) {
        // Only the temperature key is read; other keys in json are ignored.
        temperature.reflectJson(JsonUtil.getObject(json, "temperature"));
    }

    @Override
    public JSONObject toJson() {
        // With no temperature there is no JSON at all, so the caller can leave the key out.
        if (!isProvided()) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "temperature", temperature.toJson());
        return json;
    }

    @Override
    public String toString() {
        return temperature.toString();
    }
}
