/*
 * Owns the location manager, which is wired to a geo-location monitor built in the constructor. It
 * saves the location infos, the favorite and recent locations and the weather settings as one JSON
 * string under the "hostModel" key of the private "settings" preferences. load() is meant to run
 * once after construction. It reads that JSON, subscribes save() to location and weather-provider
 * changes, starts the manager, hooks IP-location detection to the live timer and marks the status
 * active. save() rebuilds the whole JSON from each part's writer.
 */
package yo.host.model;

import engine.core.model.data.NativeLandscapeIds;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import core.lib.json.JsonUtil;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;
import yo.host.license.LicenseInfo;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.host.location.GeoLocationMonitor;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

/**
 * The app's model: the LocationManager with its geo-location monitor and the weather manager's
 * settings. Their state is kept as JSON in the app's settings, saved on every change and read
 * back by load(). While no IP location is known, its detection starts once the server is set,
 * checked at load and on each tick of the location manager's live timer.
 */
public class HostModel {
    private static final String LOG_TAG = "HostModel";
    private static final String PREFERENCES = "settings";
    private static final String KEY_STATE = "hostModel";
    /**
     * The default landscape.
     */
    private static final String DEFAULT_LANDSCAPE_ID = NativeLandscapeIds.ids[0];

    private final SharedPreferences myPreferences;
    private final WeatherIconPicker myIconSet = new WeatherIconPicker();
    private final LocationManager myLocationManager;
    /**
     * One listener serves both signals, so any location or provider change rewrites the whole
     * saved state.
     */
    private final SignalListener<Event> onChange = e -> save();

    public HostModel(Context context) {
        myPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        myLocationManager = new LocationManager();
        // The monitor is given the manager it reports to, so each of the two refers to the other.
        myLocationManager.setGeoLocationMonitor(new GeoLocationMonitor(context, myLocationManager));
    }

    public void load() {
        try {
            // On a first run the key is missing and "{}" is parsed. optJSONObject then returns
            // null for each part, and each reader is passed that null.
            JSONObject json = new JSONObject(myPreferences.getString(KEY_STATE, "{}"));
            LocationInfoCollection.geti().readJson(json.optJSONObject("locationInfos"));
            myLocationManager.readFavoriteLocationsJson(json.optJSONObject("favoriteLocations"));
            myLocationManager.readRecentLocationsJson(json.optJSONObject("recentLocations"));
            WeatherManager.geti().readJson(json.optJSONObject("weather"));
        } catch (JSONException e) {
            Logger.error(LOG_TAG, e);
        }
        // Listeners are added only after reading, so changes raised while the stored state is read
        // in do not save it back.
        myLocationManager.onChange.add(onChange);
        WeatherManager.geti().onProviderChange.add(onChange);
        myLocationManager.start();
        // Each tick of the live timer tries IP detection again, so an attempt that was skipped at
        // load, for example because no server was set yet, can happen later.
        myLocationManager.getLiveTimer().getOnTick().add(e -> detectIpLocation());
        myLocationManager.apply();
        detectIpLocation();
        // This is set last, so isActive() turns true only once load has gone through.
        myStatus.myIsActive = true;
    }

    private void detectIpLocation() {
        LocationManager lm = myLocationManager;
        // Detection starts only when no IP location is known, no detection task is pending and the
        // server exists. The pending check stops repeated timer ticks from starting a second task.
        if (lm.getIpLocationInfo() == null && !lm.isIpLocationDetectTaskPending() && YoServer.geti() != null) {
            lm.startIpLocationDetectTask();
        }
    }

    public void save() {
        JSONObject json = new JSONObject();
        put(json, "locationInfos", LocationInfoCollection.geti()::writeJson);
        put(json, "favoriteLocations", myLocationManager::writeFavoriteLocationsJson);
        put(json, "recentLocations", myLocationManager::writeRecentLocationsJson);
        put(json, "weather", WeatherManager.geti()::writeJson);
        // The whole state replaces the stored string each time. apply() writes the preferences in
        // the background.
        myPreferences.edit().putString(KEY_STATE, json.toString()).apply();
    }

    /**
     * Gives the writer a fresh empty object to fill and stores it under key. A part with nothing
     * to write is still saved as an object.
     */
    private static void put(JSONObject json, String key, Consumer<JSONObject> writer) {
        JSONObject part = new JSONObject();
        writer.accept(part);
        JsonUtil.put(json, key, part);
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    /**
     * The landscape chosen for the location's city, otherwise the default one.
     */
    public String getLandscapeIdForLocation(String locationId) {
        // The id is first resolved to its city id, so the landscape choice is looked up per city.
        LocationInfo info = LocationInfoCollection.geti().get(myLocationManager.resolveCityId(locationId));
        String landscapeId = info == null ? null : info.getLandscapeId();
        // Both a missing info and a city with no chosen landscape fall back to the first native
        // landscape id.
        return landscapeId != null ? landscapeId : DEFAULT_LANDSCAPE_ID;
    }

    public WeatherIconPicker getIconSet() {
        return myIconSet;
    }

    private final LicenseInfo myLicenseInfo = new LicenseInfo();

    public LicenseInfo getLicenseInfo() {
        return myLicenseInfo;
    }

    private final LandscapeStorage myLandscapeStorage = new LandscapeStorage();

    public LandscapeStorage getLandscapeStorage() {
        return myLandscapeStorage;
    }

    private final Status myStatus = new Status();

    public Status getStatus() {
        return myStatus;
    }

    /**
     * The model's state: active once loaded.
     */
    public static class Status {
        /**
         * Only load() sets this, and nothing in this class clears it.
         */
        private boolean myIsActive;

        public boolean isActive() {
            return myIsActive;
        }
    }
}
