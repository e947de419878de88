/*
 * Holds one float node and uses NaN to mean "not provided", so any real number, 0 included, counts
 * as a value.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * A number node {value}; NaN when not provided.
 */
public class YoNumber extends YoDataEntity {
    public float value = Float.NaN;

    public float getValue() {
        return value;
    }

    public void setNumber(YoNumber number) {
        // Copying from a number that is not provided copies NaN, so this one stops being provided
        // too.
        value = number.value;
    }

    @Override
    public boolean isProvided() {
        return !Float.isNaN(value);
    }

    @Override
    public void clear() {
        value = Float.NaN;
    }

    @Override
    public void reflectJson(JSONObject json) {
        value = JsonUtil.getFloat(json, "value");
    }

    @Override
    public JSONObject toJson() {
        if (!isProvided()) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "value", value);
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Moves the value towards the other one by alpha (0 keeps it, 1 takes the other).
     */
    public void interpolate(YoNumber other, float alpha) {
        // Example: value 10, other 20, alpha 0.25 gives 10 + 10 × 0.25 = 12.5. If either value is
        // NaN, the result is NaN.
        value += (other.value - value) * alpha;
    }
}
