package yo.lib.gl.ui.weather;

import java.util.Arrays;
import java.util.List;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks the weather icon's number: 1-5 clear to overcast by day, 6-9 clear to mostly cloudy by
 * night, 10-12 light to heavy rain, 13-14 snow, 15 hail, 16 thunderstorm; -1 when there is no
 * weather.
 */
public class WeatherIconPicker {
    private static final List<String> CLOUDS = Arrays.asList(Cwf.CLOUDS_CLEAR, Cwf.CLOUDS_FAIR, Cwf.CLOUDS_PARTLY_CLOUDY, Cwf.CLOUDS_MOSTLY_CLOUDY);

    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        if (!weather.have) return -1;
        WeatherSky sky = weather.sky;
        Precipitation precipitation = sky.precipitation;
        if (sky.thunderstorm.have()) return 16;
        if (precipitation.isHail()) return 15;
        if (precipitation.isSnow()) return Cwf.INTENSITY_HEAVY.equals(precipitation.intensity) ? 14 : 13;
        if (precipitation.isRain()) {
            if (Cwf.INTENSITY_LIGHT.equals(precipitation.intensity)) return 10;
            return Cwf.INTENSITY_HEAVY.equals(precipitation.intensity) ? 12 : 11;
        }
        if (sky.isOvercast()) return 5;
        return (isNight ? 6 : 1) + Math.max(0, CLOUDS.indexOf(sky.clouds.getValue()));
    }
}
