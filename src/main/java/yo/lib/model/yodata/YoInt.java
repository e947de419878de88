/*
 * Holds one whole-number node, with a separate flag that marks it as provided.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * A whole number node {value}.
 */
public class YoInt extends YoDataEntity {
    private int value;
    /**
     * Needed because every int, 0 included, is a valid value, so no value can mean "absent".
     */
    private boolean provided;

    public void setNumber(YoInt number) {
        value = number.value;
        provided = number.provided;
    }

    @Override
    public boolean isProvided() {
        return provided;
    }

    @Override
    public void clear() {
        provided = false;
    }

    @Override
    public void reflectJson(JSONObject json) {
        // The flag comes from whether the key is present; the value falls back to 0, so an absent
        // key gives provided false and value 0.
        provided = JsonUtil.get(json, "value") != null;
        value = JsonUtil.getInt(json, "value", 0);
    }

    @Override
    public JSONObject toJson() {
        if (!provided) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "value", value);
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
