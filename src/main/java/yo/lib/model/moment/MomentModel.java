package yo.lib.model.moment;

import kit.core.geo.EarthPosition;
import ui.event.Signal;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The moment a landscape shows: a time at a place, its weather, day and sky. The owner sets the
 * place and the time, then apply(); the weather comes through weatherController.
 */
public final class MomentModel {
    public final MomentWeather weather = new MomentWeather();
    public final MomentDay day = new MomentDay();
    public final MomentAstro astro = new MomentAstro();
    public final MomentWeatherController weatherController = new MomentWeatherController(weather);
    /**
     * On apply() and on a weather change; the datum is true when the local day or the season
     * changed.
     */
    public final Signal<Boolean> onChange = new Signal<>();
    private EarthPosition myEarthPosition;
    private float myTimeZone;
    private long myTime;

    public MomentModel() {
        weather.onChange.add(value -> onChange.dispatch(false));
    }

    /**
     * timeZone: hours from GMT.
     */
    public void setEarthPosition(EarthPosition position, float timeZone) {
        myEarthPosition = position;
        myTimeZone = timeZone;
    }

    public void setTime(long gmt) {
        myTime = gmt;
    }

    public void apply() {
        astro.update(myTime, myEarthPosition);
        boolean dayChange = day.update(myTime + Math.round(myTimeZone * 3600000.0), myEarthPosition.getLatitude());
        onChange.dispatch(dayChange);
    }
}
