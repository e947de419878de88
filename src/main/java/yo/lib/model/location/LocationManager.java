/*
 * Holds the app's location state: the fixed home id, the selected id, the geo-location and
 * IP-detected location, and an ordered recent list whose favorites form a prefix. Changes set
 * flags on a pending LocationManagerDelta from requestDelta(). apply() takes that delta and posts
 * its onChange dispatch to the main thread, so several edits become one event. resolveId() turns
 * the Location.ID_HOME placeholder into a concrete id, and most lookups and weather requests go
 * through it. Provider ids come from fallback chains, and the transient weather search walks
 * visited geo-locations asynchronously through cache callbacks.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import common.base.AppRuntime;
import lib.core.Logger;
import common.base.collections.CollectionUtil;
import core.lib.json.JsonUtil;
import lib.core.engine.Debug;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.TaskEvent;
import engine.core.system.thread.ThreadController;
import app.core.lib.time.Ticker;
import kit.core.geo.EarthPosition;
import ui.event.DataEvent;
import ui.event.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.util.ObjectUtil;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Most accessors are synchronized on the instance. apply() and setGeoLocationEnabled() hold the
 * lock only while they touch fields, so posting events and calling the geo-location monitor happen
 * outside it.
 */
public class LocationManager {

    private static final String LOG_TAG = "LocationManager";
    /**
     * The cap is applied only when reading recents JSON, which looks at the first 70 entries, and
     * in purgeOldRecents(), which never drops favorites. Favorites alone can therefore keep the
     * list above it.
     */
    public static final int MAX_RECENT_LOCATIONS_COUNT = 70;
    /**
     * Pending change flags. Null means nothing waits to be dispatched; requestDelta() creates it
     * lazily and apply() takes it and sets it back to null.
     */
    private LocationManagerDelta myDelta;
    /**
     * The user-chosen home, kept apart from recents because setFixedHomeId() removes it from the
     * recent list.
     */
    private String myFixedHomeId;
    private IGeoLocationMonitor myGeoLocationMonitor;
    private LocationInfoDownloadTask myIpLocationDetectTask;
    private IpLocationInfo myIpLocationInfo;
    private Ticker myLiveTimer;

    /**
     * Stored unresolved, so it may hold Location.ID_HOME and follow whatever that resolves to
     * later.
     */
    private String mySelectedId;
    /**
     * The home flag is raised only when geo-location is enabled, because only then does
     * resolveId() use the geo-location id. apply() runs in both cases and flushes any delta
     * already pending.
     */
    private SignalListener myLastGeoLocationChangeListener = new SignalListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (LocationManager.this.myIsGeoLocationEnabled) {
                LocationManager.this.requestDelta().home = true;
            }
            apply();
        }
    };
    /**
     * Runs when the IP detection task finishes. A cancelled or failed task returns before the
     * listener is removed and before the task field is cleared, so isIpLocationDetectTaskPending()
     * then depends on the task's running state.
     */
    private SignalListener onIpLocationDetectFinish = new SignalListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask)(((TaskEvent)event)).getTask();
            if(task.isCancelled()) return;
            if(task.getError() != null) {
                Logger.warn("ipLocationDetect task error...\n" + task.getError());
                return;
            }

            task.getOnFinishSignal().remove(onIpLocationDetectFinish);
            myIpLocationDetectTask = null;
            LocationInfo locationInfo = task.getInfo();
            // The IP location must still be unknown here. readFavoriteLocationsJson() can also
            // create it, and in that case this throws instead of overwriting it.
            if(myIpLocationInfo != null) throw new IllegalStateException("IpLocation is not null, log...\n" + Utils.stackTrace());
            myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.setLocationId(locationInfo.getServerInfo().getId());

            Logger.debug("ip location detected...\n" + locationInfo);

            // The detected location is tagged with a fixed landscape and the auto-detected flag,
            // then applied. invalidate() marks everything changed and apply() posts that change.
            locationInfo.setLandscapeId("com.yowindow.village");
            locationInfo.setIsAutoDetected(true);
            locationInfo.apply();
            invalidate();
            apply();
        }
    };
    /**
     * Radius in meters (15000 = 15 km) used by deepFindBestTransientWeatherRecord(). A visited
     * location at or beyond this distance from the geo-location ends the search with a null
     * result.
     */
    private long myTransientWeatherRadiusMeters = 15000;
    /**
     * Decides whether resolveId() tries the geo-location first and whether
     * updateGeoLocationWatching() keeps the monitor watching.
     */
    private boolean myIsGeoLocationEnabled = false;
    public Signal onChange;
    public Signal<RecentMoved> onRecentMoved;
    /**
     * Records whether the change listener is attached to the monitor, so that
     * updateGeoLocationWatching() and dispose() add or remove it only once.
     */
    private boolean myIsMonitoringGeoLocation;
    /**
     * Order rule kept by putToRecents() and setFavoriteLocation(): favorites come first as one
     * block, followed by non-favorites with the most recently put first. Every id in this list
     * must have an entry in myRecentLocationMap.
     */
    private List<String> myRecentLocations;
    private Map<String, RecentLocation> myRecentLocationMap;
    private Context myContext;
    private GeoLocationInfo myGeoLocationInfo;

    /**
     * Favorite flag for one recent id. It is mutable so that setFavoriteLocation() can flip it in
     * place.
     */
    private static class RecentLocation {

        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public RecentLocation() {
        }

        boolean isFavorite;
    }

    /**
     * Takes its Context from AppRuntime, so the runtime must be initialized first. No delta is
     * pending until a change requests one.
     */
    public LocationManager() {
        onChange = new Signal();
        onRecentMoved = new Signal();
        myIsMonitoringGeoLocation = false;
        myRecentLocations = new ArrayList<>();
        myRecentLocationMap = new HashMap<>();
        myContext = AppRuntime.getInstance().getContext();
        myGeoLocationInfo = new GeoLocationInfo();
    }

    public void setGeoLocationMonitor(IGeoLocationMonitor monitor) {
        myGeoLocationMonitor = monitor;
    }

    public IGeoLocationMonitor getGeoLocationMonitor() {
        return myGeoLocationMonitor;
    }

    /**
     * A null object leaves all state untouched. Otherwise home and selection are cleared first.
     * Geo-location, IP location and home are restored before selectedId is resolved, because
     * resolveId() on Location.ID_HOME depends on all three.
     */
    public synchronized void readFavoriteLocationsJson(JSONObject o) throws JSONException {
        if (o == null) {
            return;
        }
        myFixedHomeId = null;
        mySelectedId = null;
        // A missing key means false. Monitoring is not started here; start() or
        // setGeoLocationEnabled() does that later.
        myIsGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false);
        JSONObject geoLocationJson = o.has("geoLocation") ? o.getJSONObject("geoLocation") : null;
        JSONObject lastGeoLocationJson = o.has("lastGeoLocation") ? o.getJSONObject("lastGeoLocation") : null;
        // Geo-location info is read only when at least one of the two keys is present; otherwise
        // the current object keeps its values.
        if (geoLocationJson != null || lastGeoLocationJson != null) {
            myGeoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson);
            myGeoLocationInfo.apply();
        }
        if (o.has("ipLocation")) {
            JSONObject ipLocationJson = o.getJSONObject("ipLocation");
            // An existing IpLocationInfo object is reused and filled from the JSON.
            if(myIpLocationInfo == null) myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.readJson(ipLocationJson);
        }
        String homeId = JsonUtil.getString(o, "homeLocationId");
        if (homeId != null) {
            // The home is restored only if LocationInfoCollection knows it. setFixedHomeId() also
            // removes it from recents and raises the home flag.
            LocationInfo info = LocationInfoCollection.geti().get(homeId);
            if(info != null) {
                try {
                    setFixedHomeId(homeId);
                } catch (DuplicateRecentLocationException e) {
                    Logger.log(e);
                    Crashlytics.logException(e);
                }
            }
            else {
                Logger.warn("home not found in LocationInfoCollection, homeId=" + homeId);
            }
        }
        String selectedId = JsonUtil.getString(o, "selectedId");
        if (selectedId != null) {
            // an unknown selected location falls back to the fixed home
            String resolvedSelectedId = resolveId(selectedId);
            LocationInfo info = LocationInfoCollection.geti().get(resolvedSelectedId);
            // The unresolved id is kept. Example: selectedId is Location.ID_HOME, geo-location is
            // disabled and the restored home "X" is known, so "X" is found and mySelectedId stays
            // Location.ID_HOME.
            if(info != null) {
                mySelectedId = selectedId;
            }
            else {
                Logger.warn("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId);
                // Falls back to the fixed home, which stays null if no home was restored above.
                mySelectedId = myFixedHomeId;
            }
        }
        // Marks everything changed so listeners rebuild fully, but nothing is dispatched until
        // apply().
        myDelta = requestDelta();
        myDelta.all = true;
    }

    public synchronized void readRecentLocationsJson(JSONObject rootObject) throws JSONException {
        readRecentLocationsJson(rootObject, false);
    }

    /**
     * Replaces all recents. Only the first 70 array items are examined, and items that are not
     * objects or whose info is missing are skipped, so fewer may remain. File order is kept as is,
     * so the favorites-first rule holds only if the file kept it.
     */
    public synchronized void readRecentLocationsJson(JSONObject rootObject, boolean treatAllAsFavorite) throws JSONException {
        if (rootObject == null) {
            return;
        }
        // JSONObject.get() throws JSONException when "location" is absent.
        JSONArray arr = JsonUtil.toArray(rootObject.get("location"));
        int count = Math.min(arr.length(), MAX_RECENT_LOCATIONS_COUNT);
        // A new list object is assigned, not cleared, so views returned earlier by
        // getRecentLocations() keep showing the previous list.
        myRecentLocations = new ArrayList<>();
        myRecentLocationMap.clear();
        Logger.log(LOG_TAG, "readRecentLocationsJson: %d", count);
        for (int i = 0; i < count; i++) {
            Object ob = arr.get(i);
            if (!(ob instanceof JSONObject)) {
                Logger.error("LocationManager.readRecentLocationsJson()", "ob=" + ob);
            }
            else {
                JSONObject obj = arr.getJSONObject(i);
                String id = JsonUtil.getString(obj, "id");
                boolean isFavorite = JsonUtil.getBoolean(obj, "isFavorite", false);
                // Used when the whole imported set should be favorites, whatever each entry says.
                if (treatAllAsFavorite) {
                    isFavorite = true;
                }

                // Ids are normalized before lookup, so the stored ids are in normalized form.
                id = LocationUtil.normalizeId(id);
                LocationInfo info = LocationInfoCollection.geti().get(id);
                if (info == null) {
                    Logger.warn("LocationManager.readRecentLocationsJson() info missing, location restore skipped");
                    Crashlytics.setString("id", id);
                    Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
                }
                else {
                    myRecentLocations.add(id);
                    myRecentLocationMap.put(id, new RecentLocation(isFavorite));
                }
            }
        }

        myDelta = requestDelta();
        myDelta.all = true;
    }

    /**
     * Writes recents in list order under "location". isFavorite is written only when true, which
     * matches the reader's default of false. Ids whose info is missing are reported and left out.
     */
    public synchronized void writeRecentLocationsJson(JSONObject rootObject) {
        Logger.log(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
        JSONArray arr = new JSONArray();
        JsonUtil.put(rootObject, "location", arr);
        for (int i = 0; i < myRecentLocations.size(); i++) {
            String id = myRecentLocations.get(i);
            RecentLocation locationDesc = myRecentLocationMap.get(id);

            LocationInfo info = LocationInfoCollection.geti().get(id);
            if (info == null) {
                Crashlytics.setString("id", id);
                Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
                continue;
            }

            JSONObject obj = new JSONObject();
            JsonUtil.put(obj, "id", id);
            if (locationDesc.isFavorite) {
                JsonUtil.put(obj, "isFavorite", true);
            }

            try {
                // Putting at index length() appends. The JSONException that put() declares is
                // ignored.
                arr.put(arr.length(), obj);
            } catch (JSONException e) {}
        }
    }

    /**
     * Uses the same keys that readFavoriteLocationsJson() reads. The geo-location is always
     * written, so myGeoLocationInfo must not be null, as it is after dispose(). The IP location is
     * written only when it is known.
     */
    public synchronized void writeFavoriteLocationsJson(JSONObject rootObject) {
        JsonUtil.put(rootObject, "geoLocationEnabled", Boolean.valueOf(myIsGeoLocationEnabled));
        JsonUtil.put(rootObject, "homeLocationId", myFixedHomeId);
        JsonUtil.put(rootObject, "selectedId", mySelectedId);
        JSONObject geoLocationJson = new JSONObject();
        myGeoLocationInfo.writeJson(geoLocationJson);
        JsonUtil.put(rootObject, "geoLocation", geoLocationJson);
        if(myIpLocationInfo != null) {
            JSONObject ipLocationJson = new JSONObject();
            myIpLocationInfo.writeJson(ipLocationJson);
            JsonUtil.put(rootObject, "ipLocation", ipLocationJson);
        }
    }

    /**
     * Looks up the city of the resolved location and asks its server info for a provider, falling
     * back to WeatherManager's resolver. The city must be present in LocationInfoCollection.
     */
    public String resolveDefaultProviderId(String locationId, String requestId) {
        String cityId = resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        ServerLocationInfo serverInfo = info.getServerInfo();
        String providerId = serverInfo.getProviderId(requestId);
        if(providerId == null) providerId = WeatherManager.geti().resolveProviderId(requestId);
        return providerId;
    }

    /**
     * Resolves Location.ID_HOME and normalizes the id first, then maps the result to its city id.
     */
    public synchronized String resolveCityId(String id) {
        return Location.resolveCityId(resolveId(id));
    }

    /**
     * Locale.US keeps '.' as the decimal separator in any device locale, and the value is rounded
     * to five places: 12.3456789 gives "12.34568".
     */
    public static String formatEarthCoordinate(double v) {
        return String.format(Locale.US, "%.5f", v);
    }

    /**
     * Precondition: the IP location is unknown, otherwise this throws. The "auto" server request
     * is handled by onIpLocationDetectFinish. The task is kept in a field so dispose() can cancel
     * it and the pending check can read it.
     */
    public LocationInfoDownloadTask startIpLocationDetectTask() {
        if(myIpLocationInfo != null) throw new IllegalStateException("myIpLocactionInfo is already known");
        ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
        request.clientItem = "IpLocationDetectTask";
        myIpLocationDetectTask = new LocationInfoDownloadTask(request, this);
        myIpLocationDetectTask.setName("IpLocationDetectTask");
        myIpLocationDetectTask.getOnFinishSignal().add(onIpLocationDetectFinish);
        myIpLocationDetectTask.start();
        return myIpLocationDetectTask;
    }

    /**
     * Drops entries from the tail while the list is over the cap, stopping at a favorite. Because
     * favorites form the prefix, a favorite at the tail means every entry is a favorite. Example:
     * 71 entries with 3 favorites, so the last one is removed and 70 remain.
     */
    private void purgeOldRecents() {
        while (myRecentLocations.size() > MAX_RECENT_LOCATIONS_COUNT) {
            int i = myRecentLocations.size()-1;
            String id = myRecentLocations.get(i);
            RecentLocation recentLocation = myRecentLocationMap.get(id);
            if(recentLocation.isFavorite) break;
            myRecentLocations.remove(i);
            myRecentLocationMap.remove(id);
            if(Debug.enabled && myRecentLocations.contains(id)) {
                throw new IllegalStateException("Duplicate location id " + id);
            }
            Logger.log(LOG_TAG, "removeOldRecents: removing %s", id);
        }
    }

    /**
     * Home location id fixed by the user, null if none was fixed.
     * Not related to the current geo location.
     */
    public synchronized String getFixedHomeId() {
        return myFixedHomeId;
    }

    /**
     * Returns Geo-Location information that can be null
     */
    public synchronized GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    public synchronized String getLastGeoLocationId() {
        return myGeoLocationInfo.getLocationId();
    }

    public Ticker getLiveTimer() {
        return myLiveTimer;
    }

    /**
     * Returns the head: the first favorite if any exist, otherwise the non-favorite put most
     * recently. Returns null when the list is empty.
     */
    public synchronized String getRecentLocation() {
        if (myRecentLocations.isEmpty()) return null;
        return myRecentLocations.get(0);
    }

    /**
     * Wraps the current list object, so callers see later in-place changes to it. Once
     * readRecentLocationsJson() replaces the list, older views stay on the previous one.
     */
    public synchronized List<String> getRecentLocations() {
        return Collections.unmodifiableList(myRecentLocations);
    }

    /**
     * Location.ID_HOME throws in debug builds; in release it is reported and passed on, and
     * putToRecents() resolves it. Purging runs after the insert so the new entry is never the one
     * dropped.
     */
    public synchronized void putToRecentsAndPurgeOld(String id) {
        if(Location.ID_HOME.equals(id)) {
            RuntimeException e = new IllegalStateException("Home location not allowed in recents");
            if(Debug.enabled) throw e;
            else {
                Crashlytics.logException(e);
            }
        }
        putToRecents(id);
        purgeOldRecents();
    }

    /**
     * Id of the selected location, not resolved, may be Location.ID_HOME.
     */
    public synchronized String getSelectedId() {
        return mySelectedId;
    }

    /**
     * Compares the raw id, without resolving or normalizing it.
     */
    public synchronized boolean hasRecent(String id) {
        return myRecentLocations.indexOf(id) != -1;
    }

    /**
     * Only marks everything changed. Listeners are notified on the next apply().
     */
    public synchronized void invalidate() {
        requestDelta().all = true;
    }

    /**
     * From KitKat on, the location mode setting is read, and a missing setting leaves 0, which
     * equals LOCATION_MODE_OFF and gives false. On older versions location counts as enabled when
     * the allowed-providers string is not empty.
     */
    public boolean isAndroidGeoLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            String locationProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Not synchronized. The id must be in recents, otherwise the map returns null and
     * dereferencing it throws.
     */
    public boolean isFavorite(String id) {
        return myRecentLocationMap.get(id).isFavorite;
    }

    public synchronized boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    /**
     * Main thread only. The id is looked up as given and must exist in LocationInfoCollection.
     * Returns the short ids of items whose landscape is known and not yet notified; a null id or a
     * location without items gives an empty array.
     */
    public String[] findLandscapesToNotifyAbout(String locationId) {
        if (locationId == null) {
            return new String[0];
        }
        AppRuntime.getInstance().mainThread.checkThread();
        ServerLocationInfo.LandscapeItem[] items = LocationInfoCollection.geti().get(locationId).getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) {
            return new String[0];
        }
        ArrayList<String> list = new ArrayList<>();
        for (ServerLocationInfo.LandscapeItem item : items) {
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
            if (landscapeInfo != null && !landscapeInfo.isNotified()) {
                list.add(item.shortId);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Uses the same selection as findLandscapesToNotifyAbout() and flags each entry notified, so a
     * later find for this location returns an empty array. Each landscape is applied, then the
     * collection is applied once.
     */
    public void markAllLandscapesNotified(String locationId) {
        if (locationId == null) {
            return;
        }
        AppRuntime.getInstance().mainThread.checkThread();
        ServerLocationInfo.LandscapeItem[] items = LocationInfoCollection.geti().get(locationId).getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) {
            return;
        }
        for (ServerLocationInfo.LandscapeItem item : items) {
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
            if (landscapeInfo != null && !landscapeInfo.isNotified()) {
                landscapeInfo.setNotified(true);
                landscapeInfo.apply();
            }
        }
        LandscapeInfoCollection.geti().apply();
    }

    /**
     * Bulk-loads ids as favorites into recents and throws unless recents are empty. A duplicate
     * throws in debug builds and is skipped in release. No purge is done and no delta is raised,
     * so more than 70 ids can be loaded.
     */
    public synchronized void putToRecents(List<String> list) {
        Logger.log(LOG_TAG, "putToRecents: %d", list.size());
        if (!myRecentLocations.isEmpty() || !myRecentLocationMap.isEmpty()) {
            throw new IllegalStateException("Recents NOT empty");
        }
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i);
            if (myRecentLocations.contains(id)) {
                if(Debug.enabled) throw new IllegalStateException("Duplicate location " + id);
            }
            else {
                myRecentLocations.add(id);
                myRecentLocationMap.put(id, new RecentLocation(true));
            }
        }
    }

    /**
     * Clears the list and the map together so they stay consistent, then marks everything changed.
     */
    public synchronized void clearRecents() {
        myRecentLocations.clear();
        myRecentLocationMap.clear();
        invalidate();
    }

    /**
     * Puts an id as the newest non-favorite, right after the favorite block. A favorite that is
     * already present keeps its place. An empty id or Location.ID_HOME throws in debug builds; in
     * release it is logged, and the home id is resolved to its concrete id.
     */
    private synchronized void putToRecents(String id) {
        Logger.log(LOG_TAG, "putToRecents: %s", id);
        if(TextUtils.isEmpty(id)) {
            if(Debug.enabled) throw new RuntimeException("locationId can't be null or empty");
            else {
                Logger.error("locationId can't be null or empty");
            }
        }

        if(Location.ID_HOME.equals(id)) {
            if(Debug.enabled) throw new RuntimeException("Home location not allowed in recents");
            else {
                Logger.error("Home location not allowed in recents", Utils.stackTraceToString(Thread.currentThread().getStackTrace()));
            }
            id = resolveId(id);
        }

        boolean contains = myRecentLocationMap.containsKey(id);
        if (contains) {
            RecentLocation recentLocation = myRecentLocationMap.get(id);
            // A favorite is neither moved nor demoted.
            if(recentLocation.isFavorite) return;
            myRecentLocations.remove(id);
        }
        // Example: [F1,F2,a,b] with b put again, so b is removed giving [F1,F2,a], the index is 2,
        // and the result is [F1,F2,b,a].
        int index = findLastFavoriteLocationIndex() + 1;

        if (Debug.enabled && myRecentLocations.contains(id)) {
            throw new IllegalStateException("Duplicate location id" + id);
        }

        if (!myRecentLocations.contains(id)) {
            myRecentLocations.add(index, id);
        }
        // An entry that already exists is kept; it can only be a non-favorite here, because
        // favorites returned earlier.
        if (!contains) {
            myRecentLocationMap.put(id, new RecentLocation());
        }

        if(Debug.enabled && (!myRecentLocations.contains(id) || !myRecentLocationMap.containsKey(id))) {
            throw new IllegalStateException("Inconsistent recent location collection state");

        }
    }

    /**
     * Scans from the head and stops at the first non-favorite, returning -1 for an empty list or
     * when the head is not a favorite. It relies on the favorites-first rule and on every listed
     * id having a map entry.
     */
    private int findLastFavoriteLocationIndex() {
        int result = -1;
        for (int i = 0, size=myRecentLocations.size(); i<size; i++) {
            String id = myRecentLocations.get(i);
            RecentLocation locationDesc = myRecentLocationMap.get(id);
            if(locationDesc.isFavorite) result = i;
            else break;
        }
        return result;
    }

    /**
     * Main thread only. The listener is detached before the monitor is disposed. myGeoLocationInfo
     * becomes null only when a monitor was set, and after that resolveId() with geo-location
     * enabled and writeFavoriteLocationsJson() cannot use it.
     */
    public void dispose() {
        AppRuntime.getInstance().mainThread.checkThread();
        if(myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(myLastGeoLocationChangeListener);
            myIsMonitoringGeoLocation = false;
        }
        if(myGeoLocationMonitor != null) {
            myGeoLocationMonitor.dispose();
            myGeoLocationMonitor = null;
            myGeoLocationInfo = null;
        }
        if(myIpLocationDetectTask != null) {
            // A cancelled task makes onIpLocationDetectFinish return early, so no IP location is
            // stored afterwards.
            myIpLocationDetectTask.cancel();
            myIpLocationDetectTask = null;
        }
        if(myLiveTimer != null) {
            myLiveTimer.stop();
            myLiveTimer = null;
        }
    }

    /**
     * Requests the cache record for the given location and request, without a callback
     */
    public void updateWeatherFromCache(String locationId, String requestId) {
        // Throws IllegalArgumentException for null ids or an unsupported requestId, the same as
        // createWeatherRequest().
        WeatherRequest request = createWeatherRequest(locationId, requestId);
        WeatherCacheRecord.Callback callback = null;
        WeatherManager.geti().getCache().asyncRequestRecord(request, callback);
    }

    /**
     * Returns null when the city is unknown. For the home's "current" request with a station, the
     * station-backed "current" provider is used. Otherwise the info's provider is used, falling
     * back to WeatherManager only when it dictates the provider for this request.
     */
    public String findProviderId(String locationId, String requestId) {
        String cityId = resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        if(info == null) return null;
        if(ObjectUtil.equal(locationId, Location.ID_HOME) && "current".equals(requestId) && info.getStationInfo() != null) {
            return info.getProviderId("current");
        }

        String providerId = info.getProviderId(requestId);
        if(providerId == null && WeatherManager.geti().isClientDictatesProvider(requestId)) {
            providerId = WeatherManager.geti().resolveProviderId(requestId);
        }

        // Example: requestId "forecast", the info yields "nws", and info.isUsa() is false, so
        // "yrno" is returned.
        if("forecast".equals(requestId) && "nws".equals(providerId) && !info.isUsa()) {
            providerId = "yrno";
        }
        return providerId;
    }

    /**
     * Tries in order: findProviderId(), WeatherManager.getProviderId(), the city's server info,
     * the USA forecast provider, and WeatherManager.resolveProviderId(). The city must be in
     * LocationInfoCollection, because info is used without a null check.
     */
    public String resolveProviderId(String locationId, String requestId) {
        String cityId = resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        String providerId = findProviderId(locationId, requestId);
        if(providerId == null) {
            providerId = WeatherManager.geti().getProviderId(requestId);
        }
        if(providerId == null) {
            ServerLocationInfo serverInfo = info.getServerInfo();
            providerId = serverInfo.getProviderId(requestId);
        }
        if(providerId == null && "forecast".equals(requestId) && info.isUsa()) {
            providerId = WeatherManager.geti().getUsaForecastProviderId();
        }
        if(providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId(requestId);
        }
        // Applied again because any of the later fallbacks can also yield "nws" for a forecast
        // outside the USA.
        if("forecast".equals(requestId) && "nws".equals(providerId) && !info.isUsa()) {
            providerId = "yrno";
        }

        return providerId;
    }

    public synchronized String resolveHomeId() {
        return resolveId(Location.ID_HOME);
    }

    /**
     * For Location.ID_HOME the order is: the geo-location id when geo-location is enabled and
     * known, then the fixed home, then the IP location's id, then a constant id. Example:
     * geo-location enabled with no id yet, no fixed home, IP location "Y", so "Y" is returned.
     * Other ids are normalized.
     */
    public synchronized String resolveId(String id) {
        if (id == null) {
            return null;
        }
        if (Location.ID_HOME.equals(id)) {
            if(myIsGeoLocationEnabled) {
                String geoLocationId = myGeoLocationInfo.getLocationId();
                if(geoLocationId != null) return geoLocationId;
            }
            if(myFixedHomeId != null) return myFixedHomeId;
            if(myIpLocationInfo != null) return myIpLocationInfo.getLocationId();
            return "2640729";
        }

        return LocationUtil.normalizeId(id);
    }

    /**
     * Selects Location.ID_HOME without touching recents, then fixes the home. The previous home
     * then goes to recents and the new home is removed from them.
     */
    public void selectHomeLocation(LocationInfo info) {
        String locationId = info.getId();
        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(locationId);
    }

    public synchronized void selectLocation(String id) {
        selectLocation(id, false);
    }

    /**
     * @param id - id of location, NOT resolved
     * @param skipRecents - if true, the location is not put to recents
     */
    public synchronized void selectLocation(String id, boolean skipRecents) {
        Logger.log(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents);

        if (ObjectUtil.equal(mySelectedId, id)) {
            return;
        }
        String resolvedId = resolveId(id);
        if (resolvedId != null && !skipRecents) {
            if(Location.ID_HOME.equals(id)) {
                RuntimeException e = new IllegalStateException("Home location not allowed in recents");
                if(Debug.enabled) throw e;
                else {
                    Crashlytics.logException(e);
                }
            }
            LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
            Utils.logIfNull(info, "info missing, id=" + id);
            if(info == null) {
                Crashlytics.logException(new IllegalStateException("info missing, id=" + id));
                return;
            }
            putToRecentsAndPurgeOld(id);
        }
        mySelectedId = id;
        // Only the selection flag is raised; listeners hear of it on apply().
        requestDelta().selection = true;
    }

    /**
     * Holds the lock only for the field and the delta. Starting or stopping watching happens
     * outside it because it calls into the monitor. The home flag is raised because resolveId()
     * for home may now return a different id.
     */
    public void setGeoLocationEnabled(boolean value) {
        synchronized (this) {
            if (myIsGeoLocationEnabled == value) {
                return;
            }
            myIsGeoLocationEnabled = value;
            requestDelta().home = true;
        }
        updateGeoLocationWatching();
    }

    /**
     * Callers set flags on the returned object. The flags add up until apply() takes the delta.
     */
    public synchronized LocationManagerDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationManagerDelta();
        }
        return myDelta;
    }

    /**
     * Creates a weather request for the given location, the provider id is found with findProviderId().
     * If requestId not supported, IllegalArgumentException is raised
     */
    public WeatherRequest createWeatherRequest(String locationId, String requestId) {
        if(locationId == null) throw new IllegalArgumentException("locationId is null");
        if(requestId == null) throw new IllegalArgumentException("requestId is null");
        return createWeatherRequest(locationId, requestId, null);
    }

    /**
     * Only "current", "forecast" and "nowcasting" are accepted. The request carries the resolved
     * id, but findProviderId() gets the unresolved one so its home/current rule can match. For
     * "current" a params map is always created, and the station id and ICAO are added only when
     * the location's info is known.
     */
    public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
        if(locationId == null) throw new IllegalArgumentException("locationId is null");
        if(requestId == null) throw new IllegalArgumentException("requestId is null");
        if(!"current".equals(requestId) && !"forecast".equals(requestId) && !"nowcasting".equals(requestId)) throw new IllegalArgumentException("Unexpected requestId=" + requestId);
        String id = resolveId(locationId);
        WeatherRequest request = new WeatherRequest(id, requestId);
        if(providerId == null) providerId = findProviderId(locationId, requestId);
        request.setProviderId(providerId);
        if("current".equals(requestId)) {
            request.params = new HashMap<>();
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if(info != null) {
                StationInfo stationInfo = info.getStationInfo();
                request.setStationId(stationInfo != null?stationInfo.getId():null);
                String icao = info.getIcao();
                if(icao != null) {
                    request.params.put("icao", icao);
                }
            }
        }
        return request;
    }


    /**
     * Sets fixed home location
     */
    public synchronized void setFixedHomeId(String value) {

        if(ObjectUtil.equal(myFixedHomeId, value)) {
            return;
        }

        if(value == null) {
            Logger.warn("setFixedHomeId(), myFixedHomeId is null");
        }

        String prevHomeId = myFixedHomeId;
        myFixedHomeId = value;

        if(value != null) {
            if(prevHomeId != null) {
                putToRecents(prevHomeId);
            }
            removeRecent(value);
        }

        requestDelta().home = true;
    }

    /**
     * Wraps the delta as the data of a change event; apply() runs this on the main thread.
     */
    private void dispatchOnChange(LocationManagerDelta delta) {
        DataEvent e = new DataEvent(Event.Companion.getChange(), delta);
        onChange.dispatch(e);
    }

    /**
     * List.remove(Object) drops only the first copy. If a copy remains, debug builds throw, and
     * release builds rebuild the list keeping only items that differ from the id. A missing id
     * changes nothing except the recents flag.
     */
    public synchronized void removeRecent(final String locationId) {
        Logger.log(LOG_TAG, "removeRecent: %s", locationId);
        myRecentLocations.remove(locationId);
        if (Debug.enabled && myRecentLocations.contains(locationId)) {
            throw new DuplicateRecentLocationException("Location was NOT removed " + locationId);
        }

        if (myRecentLocations.contains(locationId)) {
            myRecentLocations = CollectionUtil.filter(myRecentLocations, new CollectionUtil.ItemMatcher<String>() {

                @Override
                protected boolean condition() {
                    return !item.equals(locationId);
                }
            });
        }
        myRecentLocationMap.remove(locationId);
        requestDelta().recents = true;
    }

    /**
     * Searches for the best transient weather record available according to the value of myTransientWeatherRadiusMeters variable
     */
    public void findBestTransientWeatherRecord(final boolean async, final String requestId, final WeatherCacheRecord.Callback callback) {
        ArrayList<String> transientLocationIds = myGeoLocationMonitor.getVisitedLocationIds();

        if(transientLocationIds.size() == 0) {
            WeatherRequest homeRequest = createWeatherRequest(resolveHomeId(), requestId);

            if(Logger.enabled) {
                Logger.debug("No geo-locations found, looking for resolved home weather, request..." + "\n" + homeRequest);
            }

            WeatherCacheRecord.Callback homeCallback = new WeatherCacheRecord.Callback() {
                public void run(WeatherCacheRecord record) {
                    if(Logger.enabled) {
                        Logger.debug("resolved home, record..." + "\n" + record);
                    }
                    callback.run(record);
                }
            };
            WeatherManager.geti().getCache().asyncRequestRecord(homeRequest, homeCallback);
            return;
        }

        if(Logger.enabled) {
            Logger.debug("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...");
        }
        int index = transientLocationIds.size() - 1;

        WeatherCacheRecord.Callback recordCallback = new WeatherCacheRecord.Callback() {
            @Override
            public void run(WeatherCacheRecord record) {
                callback.run(record);
            }
        };
        deepFindBestTransientWeatherRecord(async, requestId, index, recordCallback);
    }

    /**
     * Index -1 ends the chain with null. Each step fetches one cached record and measures the
     * visited location's distance to the current geo-location's location, which is not the
     * resolved home. Outside the radius the result is null; an updated record is returned at once;
     * otherwise the older neighbour decides.
     */
    private void deepFindBestTransientWeatherRecord(final boolean async, final String requestId, final  int index, final WeatherCacheRecord.Callback callback) {
        ArrayList<String> transientLocationIds = myGeoLocationMonitor.getVisitedLocationIds();

        if(index == -1) {
            callback.run(null);
            return;
        }

        final String locationId = transientLocationIds.get(index);
        LocationInfo info = LocationInfoCollection.geti().get(locationId);

        final WeatherRequest request = createWeatherRequest(locationId, requestId);
        WeatherCacheRecord.Callback recordCallback = new WeatherCacheRecord.Callback() {
            public void run(WeatherCacheRecord record) {

                // calculate visited location position and distance to home
                EarthPosition position = info.getEarthPosition();
                String homeId = myGeoLocationInfo.getLocationId();
                LocationInfo homeLocationInfo = LocationInfoCollection.geti().get(homeId);
                EarthPosition homePosition = homeLocationInfo.getEarthPosition();
                double distance = Utils.distance(position.getLatitude(),
                        position.getLongitude(),
                        homePosition.getLatitude(),
                        homePosition.getLongitude());

                // Distance is compared with the radius in meters; the log divides it by 1000.
                boolean insideRadius = distance < myTransientWeatherRadiusMeters;
                boolean updated = record != null && record.isUpdated();

                if(Logger.enabled) {
                    Logger.debug("old geo-location, name=" + info.getName() + ", id=" + info.getId() + ", distance=" + (distance / 1000) + ", insideRadius=" + insideRadius + ", expired=" + (record != null ? record.isExpired() : "null") + ", updated=" + (record != null ? updated : "null") + ", home name=" + homeLocationInfo.getName());
                }

                if(insideRadius == false) {
                    callback.run(null);
                    return;
                }

                if(updated) {
                    callback.run(record);
                    return;
                }

                // Priority: older updated, then this one unexpired, then older unexpired, then
                // this one even if null or expired. Example: this record expired and the older one
                // not updated but unexpired, so the older one is chosen.
                WeatherCacheRecord.Callback olderRecordCallback = new WeatherCacheRecord.Callback() {
                    @Override
                    public void run(WeatherCacheRecord otherRecord) {
                        if(otherRecord != null && otherRecord.isUpdated()) {
                            callback.run(otherRecord);
                        }
                        else if(record != null && !record.isExpired()) {
                            callback.run(record);
                        }
                        else if(otherRecord != null && !otherRecord.isExpired()) {
                            callback.run(otherRecord);
                        }
                        else {
                            callback.run(record);
                        }
                    }
                };

                deepFindBestTransientWeatherRecord(async, requestId, index - 1, olderRecordCallback);
            }
        };
        WeatherManager.geti().getCache().asyncRequestRecord(request, recordCallback);
    }

    /**
     * Affects only searches started later; no delta is raised.
     */
    public void setTransientWeatherRadiusMeters(long value) {
        if(myTransientWeatherRadiusMeters == value) return;
        myTransientWeatherRadiusMeters = value;
    }

    /**
     * Brings watching in line with the enabled flag, doing nothing if they already agree. A
     * monitor must be set whenever the state changes. On disable the listener is removed before
     * watching is released; on enable it is added before watching is requested.
     */
    private void updateGeoLocationWatching() {
        boolean value = myIsGeoLocationEnabled;
        if(myIsMonitoringGeoLocation == value) return;
        myIsMonitoringGeoLocation = value;
        if(!myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(myLastGeoLocationChangeListener);
            myGeoLocationMonitor.releaseWatching();
        }
        else {
            myGeoLocationMonitor.getLastGeoLocationChangeSignal().add(myLastGeoLocationChangeListener);
            myGeoLocationMonitor.requestWatching();
        }
    }

    /**
     * Posts the pending delta to the thread controller for dispatch
     * @return false if there is no pending delta
     */
    public boolean apply() {
        LocationManagerDelta delta;
        synchronized(this) {
            if(myDelta == null) return false;
            delta = myDelta;
            myDelta = null;
        }

        ThreadController tc = AppRuntime.getInstance().mainThread;
        final LocationManagerDelta target = delta;

        tc.post(new Runnable() {
            @Override
            public void run() {
                dispatchOnChange(target);
            }
        });

        return true;
    }

    /**
     * True only while a task exists and runs. The field is cleared only after a successful finish
     * or by dispose().
     */
    public boolean isIpLocationDetectTaskPending() {
        return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
    }

    public LocationInfoDownloadTask getIpLocationDetectTask() {
        return myIpLocationDetectTask;
    }

    /**
     * Call after setGeoLocationMonitor(), because watching may start here. It creates the live
     * Ticker with a value of 60000, which getLiveTimer() exposes and dispose() stops.
     */
    public void start() {
        updateGeoLocationWatching();
        myLiveTimer = new Ticker(60000);
        myLiveTimer.start();
    }

    /**
     * Clearing it allows startIpLocationDetectTask() to run again.
     */
    public synchronized void discardIpLocationInfo() {
        myIpLocationInfo = null;
    }

    public synchronized IpLocationInfo getIpLocationInfo() {
        return myIpLocationInfo;
    }

    /**
     * Marks the location auto-detected. For a district, the landscape is set on its city's info,
     * which must be known. Home is then selected without recents and the home is fixed. A null
     * info leads to setFixedHomeId(null), which does nothing when no home is fixed.
     */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        String detectedLocationId = null;
        if(info != null) {
            info.setIsAutoDetected(true);
            detectedLocationId = info.getId();
            ServerLocationInfo serverInfo = info.getServerInfo();
            LocationInfo villageInfo = info;
            if(serverInfo.isDistrict()) {
                String cityId = serverInfo.getCityId();
                villageInfo = LocationInfoCollection.geti().get(cityId);
            }
            villageInfo.setLandscapeId("com.yowindow.village");
        }

        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(detectedLocationId);
    }

    /**
     * from is the entry's index before the move; to is its insertion index after it was removed.
     */
    public static class RecentMoved extends Event {
        public int from;
        public int to;

        public RecentMoved(int from, int to) {
            super(Event.Companion.getChange());
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Location.ID_HOME is rejected, and the resolved id must be in recents. The entry moves to
     * just after the favorite block: favoriting makes it the last favorite, unfavoriting makes it
     * the first non-favorite. Example: in [F1,F2,a,b], favoriting b removes it from index 3 and
     * inserts it at 2, giving [F1,F2,b,a] and an event (3,2).
     */
    public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
        Logger.log(LOG_TAG, "setFavoriteLocation: %s, %b", id, isFavorite);

        if(Location.ID_HOME.equals(id)) {
            throw new RuntimeException("Home location not allowed in favorites");
        }

        String locationId = resolveId(id);

        if(TextUtils.isEmpty(locationId)) {
            Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));
        }

        if(!myRecentLocationMap.containsKey(locationId)) {
            throw new RuntimeException("unknown location id" + locationId);
        }

        RecentLocation recentLocation = myRecentLocationMap.get(locationId);
        if(recentLocation.isFavorite == isFavorite) return;

        recentLocation.isFavorite = isFavorite;

        int previousIndex = myRecentLocations.indexOf(locationId);
        myRecentLocations.remove(locationId);

        int index = findLastFavoriteLocationIndex() + 1;

        boolean isRecent = myRecentLocations.contains(id);
        if (Debug.enabled && isRecent) {
            throw new IllegalStateException("Duplicate location " + id);
        }
        if (!isRecent) {
            myRecentLocations.add(index, locationId);
        }

        // Unlike onChange, this event is dispatched at once, on the calling thread, while the lock
        // is held.
        RecentMoved event = new RecentMoved(previousIndex, index);
        onRecentMoved.dispatch(event);

        // Raises the selection flag, not the recents flag, for listeners to pick up on apply().
        requestDelta().selection = true;
    }

}
