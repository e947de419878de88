package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import rs.lib.util.ObjectUtil;

/**
 * What the server tells about a location: its id and ICAO code, and, learned from weather
 * responses, the provider it chose per request and the station of the current weather. A change
 * makes it invalid until apply().
 */
public class ServerLocationInfo {
    private String id;
    private String icao;
    private final Map<String, String> providerIds = new HashMap<>();
    private StationInfo stationInfo;
    private boolean invalid;

    public void readJson(JSONObject json) {
        id = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
        icao = JsonUtil.getString(json, "icao");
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
}
