package yo.lib.model.moment;

import yo.lib.model.weather.model.MomentWeather;

/**
 * Puts the weather to show into the moment's weather: the debug weather when one is set, otherwise
 * the given source.
 */
public final class MomentWeatherController {
    private final MomentWeather myWeather;
    private MomentWeather mySource;
    private MomentWeather myDebugWeather;

    MomentWeatherController(MomentWeather weather) {
        myWeather = weather;
    }

    public void setWeather(MomentWeather source) {
        mySource = source;
        update();
    }

    public void setDebugWeather(MomentWeather weather) {
        myDebugWeather = weather;
        update();
    }

    private void update() {
        MomentWeather weather = myDebugWeather != null ? myDebugWeather : mySource;
        if (weather == null) myWeather.clear();
        else myWeather.setContent(weather);
        myWeather.apply();
    }
}
