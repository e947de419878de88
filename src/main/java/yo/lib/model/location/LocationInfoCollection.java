package yo.lib.model.location;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        infos.put(info.getId(), info);
    }
}
