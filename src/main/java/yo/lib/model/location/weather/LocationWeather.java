package yo.lib.model.location.weather;

import yo.lib.model.location.Location;

/**
 * The current weather and the forecast of a Location.
 */
public class LocationWeather {
    public final CurrentWeather current;
    public final ForecastWeather forecast;
    private final Location location;

    public LocationWeather(Location location) {
        this.location = location;
        current = new CurrentWeather(location);
        forecast = new ForecastWeather(location);
    }

    /**
     * Nothing is read while the location is unknown (home before any is known); the change that
     * makes it known comes here again.
     */
    public void onLocationChange() {
        if (location.getInfo() == null) return;
        current.onLocationChange();
        forecast.onLocationChange();
    }

    public void dispose() {
        current.dispose();
        forecast.dispose();
    }
}
