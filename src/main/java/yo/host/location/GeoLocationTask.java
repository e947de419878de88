/*
 * Waits for a geo-location change from the monitor and finishes with the LocationInfo of the last
 * visited location id. doStart subscribes the listener to the monitor's last-change signal and
 * asks the monitor to watch. The first event that finds a visited id unsubscribes, releases
 * watching and calls done(). doCancel releases watching in the same way.
 */
package yo.host.location;

import java.util.ArrayList;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.Task;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * Detects the device location once through the monitor; location is the LocationInfo the fix was
 * resolved to.
 */
public class GeoLocationTask extends Task {
    public LocationInfo location;
    /**
     * Started without the user waiting for it.
     */
    public boolean background;
    private final GeoLocationMonitor myMonitor;

    private final SignalListener<Event> onGeoLocationChange = new SignalListener<Event>() {
        @Override
        public void onEvent(Event e) {
            ArrayList<String> ids = myMonitor.getVisitedLocationIds();
            // An event that arrives before any id is visited leaves the task subscribed and
            // running until the next change.
            if (ids.isEmpty()) return;
            // The last id in the list counts as the current place. location is set before done()
            // so that whoever waits on the task can read it.
            location = LocationInfoCollection.geti().get(ids.get(ids.size() - 1));
            // Unsubscribing before done() keeps a later change from reaching the listener and
            // calling done() a second time.
            release();
            done();
        }
    };

    public GeoLocationTask(GeoLocationMonitor monitor) {
        myMonitor = monitor;
    }

    @Override
    protected void doStart() {
        myMonitor.getLastGeoLocationChangeSignal().add(onGeoLocationChange);
        myMonitor.requestWatching();
    }

    @Override
    protected void doCancel() {
        release();
    }

    private void release() {
        myMonitor.getLastGeoLocationChangeSignal().remove(onGeoLocationChange);
        myMonitor.releaseWatching();
    }
}
