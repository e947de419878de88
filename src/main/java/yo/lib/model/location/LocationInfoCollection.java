/*
 * Keeps one map, shared by the whole process, from location id to its info, reached through
 * geti(). It saves or restores all entries as a JSON array under "location".
 */
package yo.lib.model.location;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * The known locations by id.
 */
public class LocationInfoCollection {
    private static final LocationInfoCollection instance = new LocationInfoCollection();

    private final Map<String, LocationInfo> infos = new ConcurrentHashMap<>();

    public static LocationInfoCollection geti() {
        return instance;
    }

    /**
     * Null for an unknown id.
     */
    public LocationInfo get(String id) {
        return infos.get(id);
    }

    public void put(LocationInfo info) {
        // Replaces any info with the same id, unlike readJson. ConcurrentHashMap takes no null
        // key, so an info with a null id fails here.
        infos.put(info.getId(), info);
    }

    /**
     * Adds the locations saved by writeJson(); known ones are kept.
     */
    public void readJson(JSONObject json) {
        JSONArray array = JsonUtil.toArray(JsonUtil.get(json, "location"));
        for (int i = 0; i < array.length(); i++) {
            LocationInfo info = LocationInfo.fromJson(array.optJSONObject(i));
            infos.putIfAbsent(info.getId(), info);
        }
    }

    public void writeJson(JSONObject json) {
        JSONArray array = new JSONArray();
        // The array follows the map's iteration order, not the order of insertion.
        for (LocationInfo info : infos.values()) {
            array.put(info.toJson());
        }
        JsonUtil.put(json, "location", array);
    }
}
