package yo.lib.gl.ui.weather;

import java.util.Arrays;
import java.util.List;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * The index of a weather's icon in the icon family (drawables weather_icons_color_large_NN):
 * 0-4 clouds from clear to overcast, 5-7 rain and 8-10 snow (light, regular, heavy), 11 hail,
 * 12 thunderstorm, 13-15 clear, fair and partly cloudy at night; -1 when the sky is unknown.
 */
public class WeatherIconPicker {
    private static final List<String> CLOUDS = Arrays.asList(Cwf.CLOUDS_CLEAR, Cwf.CLOUDS_FAIR,
        Cwf.CLOUDS_PARTLY_CLOUDY, Cwf.CLOUDS_MOSTLY_CLOUDY, Cwf.CLOUDS_OVERCAST);

    public int pickForDayTime(MomentWeather weather, boolean isNight) {
        if (weather.sky.thunderstorm.have()) return 12;
        Precipitation precipitation = weather.sky.precipitation;
        if (precipitation.isHail()) return 11;
        if (precipitation.isRain() || precipitation.isSnow()) {
            int level = Cwf.INTENSITY_LIGHT.equals(precipitation.intensity) ? 0 : Cwf.INTENSITY_HEAVY.equals(precipitation.intensity) ? 2 : 1;
            return (precipitation.isRain() ? 5 : 8) + level;
        }
        int clouds = CLOUDS.indexOf(weather.sky.clouds.getValue());
        return isNight && clouds != -1 && clouds < 3 ? 13 + clouds : clouds;
    }
}
