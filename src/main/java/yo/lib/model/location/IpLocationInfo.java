/*
 * Holds one location id and writes it to or reads it from JSON under the key "locationId", so a
 * saved value reads back unchanged.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * The location the server detected from the device's IP address.
 */
public class IpLocationInfo {
    private String myLocationId;

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String id) {
        myLocationId = id;
    }

    public void readJson(JSONObject json) {
        myLocationId = JsonUtil.getString(json, "locationId");
    }

    public void writeJson(JSONObject json) {
        JsonUtil.put(json, "locationId", myLocationId);
    }
}
