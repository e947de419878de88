package yo.lib.model.location.geo;

import java.util.ArrayList;

import ui.event.Signal;

/**
 * Watches the device location and keeps the LocationManager's GeoLocationInfo up to date.
 */
public interface IGeoLocationMonitor {
    /**
     * Ids of the geo-locations seen so far, oldest first.
     */
    ArrayList<String> getVisitedLocationIds();

    /**
     * Fires when the last geo-location changes.
     */
    Signal getLastGeoLocationChangeSignal();

    /**
     * Watching goes on while at least one requestWatching() is not yet released.
     */
    void requestWatching();

    void releaseWatching();

    void dispose();
}
