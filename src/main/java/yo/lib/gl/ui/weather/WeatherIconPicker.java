package yo.lib.gl.ui.weather;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks the weather icon of a moment: 1 clear, 2 clear night, 3 fair or partly cloudy, 4 the same
 * at night, 5 mostly cloudy, 6 overcast, 7 rain, 8 snow, 9 hail, 10 thunderstorm; -1 when the sky
 * is unknown.
 */
public class WeatherIconPicker {
    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        WeatherSky sky = weather.sky;
        Precipitation p = sky.precipitation;
        if (sky.thunderstorm.have()) return 10;
        if (p.isHail()) return 9;
        if (p.isSnow()) return 8;
        if (p.isRain()) return 7;
        String clouds = sky.clouds.getValue();
        if (Cwf.CLOUDS_OVERCAST.equals(clouds)) return 6;
        if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) return 5;
        if (Cwf.CLOUDS_FAIR.equals(clouds) || Cwf.CLOUDS_PARTLY_CLOUDY.equals(clouds)) return isNight ? 4 : 3;
        if (Cwf.CLOUDS_CLEAR.equals(clouds)) return isNight ? 2 : 1;
        return -1;
    }
}
