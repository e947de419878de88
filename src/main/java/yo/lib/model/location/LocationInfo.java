/*
 * Wraps the server's info of a location with the values the app keeps for it, and round-trips both
 * through JSON. fromJson reads the server object and the app fields, and toJson writes them back
 * under the same keys. Name, time zone, position, country and station are read through from the
 * server info, while the ICAO code prefers the app's own value. A change fills the pending delta,
 * which apply() hands to the onChange listeners once.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import kit.core.geo.EarthPosition;
import ui.event.Signal;

/**
 * A known location: what the server tells about it and what the app keeps for it (its landscape,
 * whether it was auto-detected, and the provider and ICAO code chosen for it, if any). Changes are
 * collected in a delta (requestDelta()) and announced by apply().
 */
public class LocationInfo {
    public final Signal<Delta> onChange = new Signal<>();
    private final ServerLocationInfo serverInfo;
    /**
     * Maps each request id to its provider id, as read from the "providers" object.
     */
    private final Map<String, String> providerIds = new HashMap<>();
    private String icao;
    private String landscapeId;
    private boolean isAutoDetected;
    private Delta delta;

    public LocationInfo(ServerLocationInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getId() {
        return serverInfo.getId();
    }

    public ServerLocationInfo getServerInfo() {
        return serverInfo;
    }

    public String getResolvedIcao() {
        // The app's own code wins, and without one the server's code is used.
        return icao != null ? icao : serverInfo.getIcao();
    }

    public String getIcao() {
        return icao;
    }

    /**
     * The provider chosen for this location, null when none.
     */
    public String getProviderId(String requestId) {
        return providerIds.get(requestId);
    }

    public String getName() {
        return serverInfo.getName();
    }

    public float getTimeZone() {
        return serverInfo.getTimeZone();
    }

    public EarthPosition getEarthPosition() {
        return serverInfo.getEarthPosition();
    }

    public boolean isUsa() {
        return serverInfo.isUsa();
    }

    public StationInfo getStationInfo() {
        return serverInfo.getStationInfo();
    }

    /**
     * Null when none was set.
     */
    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String id) {
        landscapeId = id;
    }

    public void setIsAutoDetected(boolean value) {
        isAutoDetected = value;
    }

    public Delta requestDelta() {
        // Repeated calls before apply() return the same delta, so several changes go out as one.
        if (delta == null) delta = new Delta();
        return delta;
    }

    public void apply() {
        if (delta == null) return;
        Delta d = delta;
        // The delta is cleared before dispatch, so a listener that asks for a delta gets a new
        // one, which a later apply() sends.
        delta = null;
        onChange.dispatch(d);
    }

    public static LocationInfo fromJson(JSONObject json) {
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        serverInfo.readJson(JsonUtil.getObject(json, "server"));
        LocationInfo info = new LocationInfo(serverInfo);
        info.icao = JsonUtil.getString(json, "icao");
        info.landscapeId = JsonUtil.getString(json, "landscapeId");
        // A missing flag reads as false.
        info.isAutoDetected = JsonUtil.getBoolean(json, "isAutoDetected", false);
        JSONObject providers = JsonUtil.getObject(json, "providers");
        if (providers != null) {
            // Each key is a request id, and its string value is the provider chosen for it.
            for (String requestId : iterable(providers)) {
                info.providerIds.put(requestId, JsonUtil.getString(providers, requestId));
            }
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "server", serverInfo.toJson());
        JsonUtil.put(json, "icao", icao);
        JsonUtil.put(json, "landscapeId", landscapeId);
        JsonUtil.put(json, "isAutoDetected", isAutoDetected);
        // The map is copied into a new JSONObject keyed by request id.
        JsonUtil.put(json, "providers", new JSONObject(providerIds));
        return json;
    }

    private static Iterable<String> iterable(JSONObject json) {
        // Adapts the keys() iterator for a for-each loop, and each loop calls keys() anew.
        return json::keys;
    }

    @Override
    public String toString() {
        return getId() + " " + getName() + ", landscape=" + landscapeId + ", autoDetected=" + isAutoDetected;
    }

    /**
     * What changed since the last apply().
     */
    public static class Delta {
        public boolean server;
    }

    /**
     * The title shown to the user.
     */
    public String formatTitle() {
        return getName();
    }
}
