/*
 * Holds one date-time node as GMT milliseconds, parsed from and formatted to the node's "value"
 * text through TimeUtil; whether it is provided is decided by TimeUtil.isUndefined.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * A date-time node {value: "2024-05-01T12:00:00Z"}; value is GMT ms, 0 when not provided.
 */
public class YoDate extends YoDataEntity {
    public long value;

    public void setDate(YoDate date) {
        value = date.value;
    }

    @Override
    public boolean isProvided() {
        return !TimeUtil.isUndefined(value);
    }

    @Override
    public void clear() {
        value = 0;
    }

    @Override
    public void reflectJson(JSONObject json) {
        // A missing node or key gives whatever TimeUtil.parseTime returns for that text.
        value = TimeUtil.parseTime(JsonUtil.getString(json, "value"));
    }

    @Override
    public JSONObject toJson() {
        if (!isProvided()) return null;
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "value", TimeUtil.formatTime(value));
        return json;
    }

    @Override
    public String toString() {
        return TimeUtil.formatTime(value);
    }
}
