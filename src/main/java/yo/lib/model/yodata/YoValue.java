/*
 * Holds one text value under a key chosen by the constructor, so the same class reads nodes like
 * {value: ...} or {id: ...}. A null value means not provided.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * A text held under one key of its node, e.g. {id: "metar"} or {value: "overcast"}.
 */
public class YoValue extends YoDataEntity {
    private final String key;
    private String value;

    /**
     * The value comes first and the key second.
     */
    public YoValue(String value, String key) {
        this.value = value;
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void set(YoValue other) {
        value = other.value;
    }

    @Override
    public boolean isProvided() {
        return value != null;
    }

    @Override
    public void clear() {
        value = null;
    }

    @Override
    public void reflectJson(JSONObject json) {
        // The key given to the constructor is used both to read and to write.
        value = JsonUtil.getString(json, key);
    }

    @Override
    public JSONObject toJson() {
        if (value == null) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, key, value);
        return json;
    }

    @Override
    public String toString() {
        // Returns null when there is no value.
        return value;
    }
}
