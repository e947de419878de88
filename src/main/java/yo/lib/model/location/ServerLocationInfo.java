package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import core.lib.json.JsonUtil;
import kit.core.geo.EarthPosition;
import rs.lib.util.ObjectUtil;

/**
 * What the server tells about a location: its id and ICAO code, name, time zone, position,
 * country, the city of a district and the landscapes offered there, and, learned from weather
 * responses, the provider it chose per request and the station of the current weather. A change
 * makes it invalid until apply().
 */
public class ServerLocationInfo {
    private String id;
    private String icao;
    private final Map<String, String> providerIds = new HashMap<>();
    private StationInfo stationInfo;
    private boolean invalid;
    private JSONObject json;
    private LandscapeItem[] landscapeItems;

    public void readJson(JSONObject json) {
        this.json = json;
        id = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
        icao = JsonUtil.getString(json, "icao");
        JSONArray landscapes = JsonUtil.toArray(JsonUtil.get(json, "landscapes"));
        landscapeItems = new LandscapeItem[landscapes.length()];
        for (int i = 0; i < landscapes.length(); i++) {
            landscapeItems[i] = new LandscapeItem();
            landscapeItems[i].shortId = landscapes.optString(i);
        }
    }

    /**
     * The json it was read from.
     */
    public JSONObject toJson() {
        return json;
    }

    public String getName() {
        return JsonUtil.getString(json, "name");
    }

    /**
     * Hours from GMT.
     */
    public float getTimeZone() {
        return JsonUtil.getFloat(json, "timeZone");
    }

    public EarthPosition getEarthPosition() {
        return new EarthPosition(json.optDouble("latitude"), json.optDouble("longitude"));
    }

    public boolean isUsa() {
        return "us".equals(JsonUtil.getString(json, "country"));
    }

    /**
     * A district names the city it belongs to.
     */
    public boolean isDistrict() {
        return getCityId() != null;
    }

    public String getCityId() {
        return LocationUtil.normalizeId(JsonUtil.getString(json, "cityId"));
    }

    public LandscapeItem[] getLandscapeItems() {
        return landscapeItems;
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

    public String getId() {
        return id;
    }

    public String getIcao() {
        return icao;
    }

    public String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    public void setProviderId(String requestId, String providerId) {
        if (ObjectUtil.equal(providerIds.get(requestId), providerId)) return;
        providerIds.put(requestId, providerId);
        invalid = true;
    }

    public void setStationInfo(StationInfo stationInfo) {
        if (ObjectUtil.equal(this.stationInfo, stationInfo)) return;
        this.stationInfo = stationInfo;
        invalid = true;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void apply() {
        invalid = false;
    }

    /**
     * A landscape offered for the location.
     */
    public static class LandscapeItem {
        public String shortId;
    }
}
