/*
 * Reference-counts watchers, so network location updates are registered on the first
 * requestWatching and removed on the last releaseWatching. Each fix starts a server lookup that
 * replaces any running one. A successful lookup moves its location id to the end of the visited
 * list and stores it, with the current time, in the shared GeoLocationInfo. dispose ends watching
 * regardless of the count.
 */
package yo.host.location;

import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;

import java.util.ArrayList;

import kit.core.geo.EarthPosition;
import lib.core.Logger;
import rs.lib.time.TimeUtil;
import ui.event.Signal;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;

/**
 * Watches the device location through Android's LocationManager (network provider) on the main
 * thread. Each fix is resolved to a location through the server; the location becomes the last
 * geo-location of the LocationManager and joins the visited ones.
 */
public class GeoLocationMonitor implements IGeoLocationMonitor {
    private static final String LOG_TAG = "GeoLocationMonitor";
    private static final String PROVIDER = android.location.LocationManager.NETWORK_PROVIDER;
    /**
     * Five minutes, that is 300000 ms, between updates.
     */
    private static final long MIN_TIME_MS = 5 * 60 * 1000;
    private static final float MIN_DISTANCE_M = 1000;

    private final LocationManager myLocationManager;
    private final android.location.LocationManager myAndroidLocationManager;
    /**
     * Has no duplicates; the most recently resolved location is last.
     */
    private final ArrayList<String> myVisitedLocationIds = new ArrayList<>();
    /**
     * The number of active requestWatching calls that releaseWatching has not yet matched.
     */
    private int myWatchCount;
    private LocationInfoDownloadTask myTask;

    /**
     * A single listener instance, so removeUpdates unregisters the same object that was
     * registered.
     */
    private final LocationListener myListener = this::onFix;

    public GeoLocationMonitor(Context context, LocationManager locationManager) {
        myLocationManager = locationManager;
        myAndroidLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public ArrayList<String> getVisitedLocationIds() {
        return myVisitedLocationIds;
    }

    /**
     * The onChange of the LocationManager's GeoLocationInfo.
     */
    @Override
    public Signal getLastGeoLocationChangeSignal() {
        return myLocationManager.getGeoLocationInfo().onChange;
    }

    /**
     * The last known fix, if any, is resolved at once for each new watcher.
     */
    @Override
    public void requestWatching() {
        try {
            // Only the first watcher registers for updates.
            if (myWatchCount++ == 0) {
                myAndroidLocationManager.requestLocationUpdates(PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, myListener, Looper.getMainLooper());
            }
            android.location.Location fix = myAndroidLocationManager.getLastKnownLocation(PROVIDER);
            // Each new watcher gets an immediate lookup of the last known fix, if there is one.
            if (fix != null) onFix(fix);
        } catch (SecurityException e) {
            Logger.warn(LOG_TAG, "no location permission: " + e.getMessage());
        }
    }

    @Override
    public void releaseWatching() {
        // Only the last release removes the updates and cancels a pending lookup.
        if (--myWatchCount != 0) return;
        myAndroidLocationManager.removeUpdates(myListener);
        if (myTask != null) myTask.cancel();
    }

    private void onFix(android.location.Location fix) {
        // A newer fix takes over from a lookup that is still running.
        if (myTask != null && myTask.isRunning()) myTask.cancel();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(new EarthPosition(fix.getLatitude(), fix.getLongitude()));
        request.clientItem = "GeoLocationMonitor";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, myLocationManager);
        task.setOnFinishCallback(e -> {
            // A cancelled or failed lookup leaves the visited ids and the stored location
            // unchanged.
            if (task.isCancelled() || task.getError() != null) return;
            String id = task.getInfo().getId();
            // Removing the id before adding it moves an already visited id to the end.
            myVisitedLocationIds.remove(id);
            myVisitedLocationIds.add(id);
            GeoLocationInfo info = myLocationManager.getGeoLocationInfo();
            info.setLocationId(id, TimeUtil.now());
            info.apply();
        });
        myTask = task;
        task.start();
    }

    @Override
    public void dispose() {
        // Setting the count to 1 makes releaseWatching reach zero and stop watching, however many
        // watchers there were.
        myWatchCount = 1;
        releaseWatching();
    }
}
