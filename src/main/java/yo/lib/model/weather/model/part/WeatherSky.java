/*
 * Holds the sky part of a weather record: cloud cover, precipitation and thunderstorm, each read
 * from and written to its own key of the sky's JSON node. Each step of reflectJson, toJson, clear
 * and setContent passes the matching sub-node to the matching part. The sky counts as provided
 * when any one part is.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoValue;

/**
 * {clouds: {value}, precipitation: {...}, thunderstorm: {value}}
 */
public class WeatherSky extends YoDataEntity {
    /**
     * The cloud text sits under the key "value" of the clouds node.
     */
    public final YoValue clouds = new YoValue(null, "value");
    public final Precipitation precipitation = new Precipitation();
    public final Thunderstorm thunderstorm = new Thunderstorm();

    public void setContent(WeatherSky sky) {
        clouds.set(sky.clouds);
        precipitation.setContent(sky.precipitation);
        thunderstorm.set(sky.thunderstorm);
    }

    @Override
    public boolean isProvided() {
        // Thunderstorm's have() is the same test as its isProvided(), so this is true as soon as
        // any of the three parts has a value.
        return clouds.isProvided() || precipitation.isProvided() || thunderstorm.have();
    }

    @Override
    public void clear() {
        clouds.clear();
        precipitation.clear();
        thunderstorm.clear();
    }

    @Override
    public void reflectJson(JSONObject json) {
        clouds.reflectJson(JsonUtil.getObject(json, "clouds"));
        precipitation.reflectJson(JsonUtil.getObject(json, "precipitation"));
        thunderstorm.reflectJson(JsonUtil.getObject(json, "thunderstorm"));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "clouds", clouds.toJson());
        JsonUtil.put(json, "precipitation", precipitation.toJson());
        JsonUtil.put(json, "thunderstorm", thunderstorm.toJson());
        return json;
    }

    @Override
    public String toString() {
        // The thunderstorm line is added only when a thunderstorm is present.
        return "clouds=" + clouds + "\nprecipitation=" + precipitation + (thunderstorm.have() ? "\nthunderstorm=" + thunderstorm : "");
    }

    /**
     * {value: light|regular|heavy}; absent when there is none.
     */
    public static class Thunderstorm extends YoValue {
        public Thunderstorm() {
            super(null, "value");
        }

        public boolean have() {
            return isProvided();
        }
    }

    public boolean isOvercast() {
        // Calling equals on the constant makes a missing cloud value, which is null, give false.
        return Cwf.CLOUDS_OVERCAST.equals(clouds.getValue());
    }

    /**
     * How far the sky is from clean (0) to overcast (1).
     */
    public float getOvercastTransitionPhase() {
        // Only 0 or 1 comes back; there is no value in between.
        return isOvercast() ? 1 : 0;
    }
}
