package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoDataEntity;

/**
 * {mode: rain|snow|hail|no, intensity: light|regular|heavy|unknown, amount: {value: mm/h},
 * probability: {value: 0..1}}
 */
public class Precipitation extends YoDataEntity {
    public String mode;
    public String intensity;
    /**
     * mm/h, NaN when unknown.
     */
    public float rate = Float.NaN;
    /**
     * The chance (0..1), NaN when unknown.
     */
    public float probability = Float.NaN;

    public boolean isRain() {
        return Cwf.PRECIP_RAIN.equals(mode);
    }

    public boolean isSnow() {
        return Cwf.PRECIP_SNOW.equals(mode);
    }

    public boolean isHail() {
        return Cwf.PRECIP_HAIL.equals(mode);
    }

    public void setContent(Precipitation p) {
        mode = p.mode;
        intensity = p.intensity;
        rate = p.rate;
        probability = p.probability;
    }

    @Override
    public boolean isProvided() {
        return mode != null;
    }

    @Override
    public void clear() {
        mode = null;
        intensity = null;
        rate = Float.NaN;
        probability = Float.NaN;
    }

    @Override
    public void reflectJson(JSONObject json) {
        mode = JsonUtil.getString(json, "mode");
        intensity = JsonUtil.getString(json, "intensity");
        rate = JsonUtil.getFloat(json, "amount/value");
        probability = JsonUtil.getFloat(json, "probability/value");
    }

    @Override
    public JSONObject toJson() {
        if (!isProvided()) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "mode", mode);
        JsonUtil.put(json, "intensity", intensity);
        if (!Float.isNaN(rate)) JsonUtil.put(JsonUtil.getObject(json, "amount", true), "value", rate);
        if (!Float.isNaN(probability)) JsonUtil.put(JsonUtil.getObject(json, "probability", true), "value", probability);
        return json;
    }

    @Override
    public String toString() {
        return mode + (intensity == null ? "" : " " + intensity) + (Float.isNaN(rate) ? "" : " " + rate + " mm/h");
    }

    /**
     * Something falls (a mode other than "no").
     */
    public boolean have() {
        return mode != null && !Cwf.PRECIP_NO.equals(mode);
    }
}
