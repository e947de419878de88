package yo.lib.model.location.geo;

import org.json.JSONObject;

import core.lib.json.JsonUtil;
import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The last geo-location: the id of the location the device was found in and when. apply()
 * announces a change through onChange.
 */
public class GeoLocationInfo {
    public final Signal<Event> onChange = new Signal<>();
    private String myLocationId;
    private long myTime;
    private boolean myIsChanged;

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocationId(String id, long time) {
        myLocationId = id;
        myTime = time;
        myIsChanged = true;
    }

    /**
     * Either json may be null; the first one given is read.
     */
    public void readJson(JSONObject geoLocation, JSONObject lastGeoLocation) {
        JSONObject json = geoLocation != null ? geoLocation : lastGeoLocation;
        setLocationId(JsonUtil.getString(json, "locationId"), Long.parseLong(JsonUtil.getString(json, "time", "0")));
    }

    public void writeJson(JSONObject json) {
        JsonUtil.put(json, "locationId", myLocationId);
        JsonUtil.put(json, "time", myTime);
    }

    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }
}
