/*
 * Ties a location id to its weather and to the LocationManager that resolves it. The thread
 * controller current at construction is kept. Manager changes that touch home, or everything, are
 * posted back to that thread, where the weather is told only if this location is home when the
 * task runs. Setting a different id tells the weather directly, on the caller's thread.
 */
package yo.lib.model.location;

import engine.core.system.event.Event;
import engine.core.system.thread.ThreadController;
import engine.core.system.thread.ThreadControllerRegistry;
import kit.core.display.event.SignalListener;
import rs.lib.util.ObjectUtil;
import ui.event.DataEvent;
import yo.lib.model.location.weather.LocationWeather;

/**
 * A watched location id, which may be ID_HOME, resolved through the LocationManager, with its
 * weather. It belongs to the thread that created it; a change of home reaches its weather there.
 */
public class Location {
    public static final String ID_HOME = "#home";

    public String name;
    public String clientItem;
    public final LocationWeather weather;
    private final LocationManager myManager;
    private final ThreadController myThreadController;
    private String myId;

    private final SignalListener<Event> onManagerChange = new SignalListener<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationManagerDelta delta = (LocationManagerDelta) ((DataEvent) e).data;
            // A change to recents or selection alone does not affect the weather.
            if (!delta.home && !delta.all) return;
            myThreadController.post(() -> {
                // The check runs inside the posted task, so an id changed before the task runs is
                // respected.
                if (ID_HOME.equals(myId)) weather.onLocationChange();
            });
        }
    };

    public Location(LocationManager manager, String clientItem) {
        myManager = manager;
        this.clientItem = clientItem;
        name = clientItem;
        // The location must be created on the thread that will own it, because the weather updates
        // are posted there.
        myThreadController = ThreadControllerRegistry.INSTANCE.current();
        weather = new LocationWeather(this);
        manager.onChange.add(onManagerChange);
    }

    /**
     * The city of a district, otherwise the id itself.
     */
    public static String resolveCityId(String id) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        // Example: a district whose server info names the city gn:5 resolves to gn:5, while an
        // unknown id comes back as given.
        if (info != null && info.getServerInfo().isDistrict()) return info.getServerInfo().getCityId();
        return id;
    }

    public String getId() {
        return myId;
    }

    public void setId(String id) {
        // An unchanged id does not notify the weather.
        if (ObjectUtil.equal(myId, id)) return;
        myId = id;
        weather.onLocationChange();
    }

    public String getResolvedId() {
        return myManager.resolveId(myId);
    }

    /**
     * Null when the location is not known.
     */
    public LocationInfo getInfo() {
        String id = getResolvedId();
        return id == null ? null : LocationInfoCollection.geti().get(id);
    }

    public LocationManager getManager() {
        return myManager;
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    /**
     * Home while it follows the device location.
     */
    public boolean isGeoLocation() {
        return ID_HOME.equals(myId) && myManager.isGeoLocationEnabled();
    }

    public String resolveProviderId(String requestId) {
        return myManager.resolveProviderId(myId, requestId);
    }

    public void dispose() {
        myManager.onChange.remove(onManagerChange);
        weather.dispose();
    }
}
