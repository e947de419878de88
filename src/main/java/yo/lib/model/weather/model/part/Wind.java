/*
 * Holds the wind part of a weather record as two numbers, speed and direction, each under its own
 * key of the wind node. Whether the wind counts as provided depends on the speed alone.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * {speed: {value: m/s}, direction: {value: degrees}}
 */
public class Wind extends YoDataEntity {
    public final YoNumber speed = new YoNumber();
    public final YoNumber direction = new YoNumber();

    public void setContent(Wind wind) {
        speed.setNumber(wind.speed);
        direction.setNumber(wind.direction);
    }

    @Override
    public boolean isProvided() {
        // A direction without a speed does not count.
        return speed.isProvided();
    }

    @Override
    public void clear() {
        speed.clear();
        direction.clear();
    }

    @Override
    public void reflectJson(JSONObject json) {
        speed.reflectJson(JsonUtil.getObject(json, "speed"));
        direction.reflectJson(JsonUtil.getObject(json, "direction"));
    }

    @Override
    public JSONObject toJson() {
        // With no speed this returns null even when a direction is set.
        if (!isProvided()) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "speed", speed.toJson());
        JsonUtil.put(json, "direction", direction.toJson());
        return json;
    }

    @Override
    public String toString() {
        return "speed=" + speed + " m/s\ndirection=" + direction;
    }
}
