package yo.lib.model.location;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import rs.lib.util.ObjectUtil;

/**
 * The weather station the server took the current weather from.
 */
public class StationInfo {
    private final String id;

    private StationInfo(String id) {
        this.id = id;
    }

    /**
     * Null when there is no json.
     */
    public static StationInfo fromJson(JSONObject json) {
        if (json == null) return null;
        return new StationInfo(JsonUtil.getString(json, "id"));
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StationInfo && ObjectUtil.equal(id, ((StationInfo) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
