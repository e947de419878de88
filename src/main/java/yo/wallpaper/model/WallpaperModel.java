package yo.wallpaper.model;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import rs.lib.time.TimeUtil;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.moment.MomentModel;

/**
 * The wallpaper's moment on its thread: the place and time zone of its location (home until it has
 * an id), the time at the last update() and the location's current weather.
 */
public class WallpaperModel {
    private final MomentModel myMomentModel = new MomentModel();
    private final Location myLocation;

    private final SignalListener<Event> onWeatherChange = new SignalListener<Event>() {
        @Override
        public void onEvent(Event e) {
            update();
            myMomentModel.weatherController.setWeather(myLocation.weather.current.weather);
        }
    };

    public WallpaperModel() {
        myLocation = new Location(Host.getInstance().getModel().getLocationManager(), "wallpaper");
        myLocation.weather.current.onChange.add(onWeatherChange);
        update();
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    public Location getLocation() {
        return myLocation;
    }

    /**
     * The moment moves to now, at the location's place (the home's while the location has no id);
     * nothing while that place is unknown.
     */
    public void update() {
        String id = myLocation.getId() != null ? myLocation.getId() : Location.ID_HOME;
        LocationInfo info = LocationInfoCollection.geti().get(myLocation.getManager().resolveId(id));
        if (info == null) return;
        myMomentModel.setEarthPosition(info.getEarthPosition(), info.getTimeZone());
        myMomentModel.setTime(TimeUtil.now());
        myMomentModel.apply();
    }

    public void dispose() {
        myLocation.weather.current.onChange.remove(onWeatherChange);
        myLocation.dispose();
    }
}
