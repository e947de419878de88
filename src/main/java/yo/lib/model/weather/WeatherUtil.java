package yo.lib.model.weather;

import java.util.Arrays;
import java.util.List;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;

public final class WeatherUtil {
    private static final List<String> INTENSITY_ORDER = Arrays.asList(Cwf.INTENSITY_UNKNOWN, Cwf.INTENSITY_LIGHT, Cwf.INTENSITY_REGULAR, Cwf.INTENSITY_HEAVY);

    private WeatherUtil() {
    }

    /**
     * Rain rate (mm/h) to intensity: under 2.5 light, under 7.6 regular, else heavy.
     */
    public static String mapRainRateToIntensity(float rate) {
        if (rate < 2.5f) return Cwf.INTENSITY_LIGHT;
        if (rate < 7.6f) return Cwf.INTENSITY_REGULAR;
        return Cwf.INTENSITY_HEAVY;
    }

    /**
     * Negative when b is more intense than a; null or unknown is the weakest.
     */
    public static int compareIntensity(String a, String b) {
        return INTENSITY_ORDER.indexOf(a) - INTENSITY_ORDER.indexOf(b);
    }

    /**
     * The temperature rounded to whole degrees Celsius, e.g. "-3°" (with the unit "-3°C"); "?"
     * when unknown.
     */
    public static String formatTemperature(MomentWeather weather, boolean withUnit) {
        float value = weather.temperature.getValue();
        if (Float.isNaN(value)) return "?";
        return Math.round(value) + (withUnit ? "°C" : "°");
    }
}
