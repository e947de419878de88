/*
 * Defines string and numeric constants for precipitation, intensity, cloud and mist kinds and
 * visibility, and ranks weather so that one interval can stand for a whole list. getPriority
 * scores a moment's weather: a thunderstorm ranks above rain or hail, which rank above everything
 * else. pickWeatherIntervalByPriorityAndIntensity walks a list, keeps the best-scoring interval
 * and breaks precipitation ties by intensity through WeatherUtil.compareIntensity.
 */
package yo.lib.model.weather.cwf;

import java.util.List;

import rs.lib.util.Assert;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class Cwf {
	public static final String PRECIP_RAIN = "rain";
	public static final String PRECIP_SNOW = "snow";
	public static final String PRECIP_HAIL = "hail";

	public static final String PRECIP_NO = "no";
	public static final String INTENSITY_LIGHT = "light";
	public static final String INTENSITY_HEAVY = "heavy";
	public static final String INTENSITY_REGULAR = "regular";
	public static final String INTENSITY_UNKNOWN = "unknown";
	public static final String NO_TRANSLATE = "no_translate";

	public static final String CLOUDS_CLEAR = "clear";
	public static final String CLOUDS_FAIR = "fair";
	public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
	public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
	public static final String CLOUDS_OVERCAST = "overcast";

	public static final String MIST_DUST = "dust";
	public static final String MIST_FOG = "fog";
	public static final String MIST_HAZE = "haze";
	public static final String MIST_SMOKE = "smoke";

	public static final String VISIBILITY_UNLIMITED = "unlimited";
	public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;
	public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
	public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;

	public static final String SOURCE_PWS = "pws";

	/**
	 * Hail and rain score 2. Snow and every other mode, including no precipitation, score 1.
	 */
	public static int getPrecipPriority(String mode) {
		switch (mode) {
			case Cwf.PRECIP_HAIL:
			case Cwf.PRECIP_RAIN:
				return 2;
			case Cwf.PRECIP_SNOW:
				return 1;
		}
		return 1;
	}

    /**
     * A thunderstorm scores 3 whatever the precipitation, so it outranks every precipitation mode.
     */
    public static int getPriority(MomentWeather weather) {
        if (weather.sky.thunderstorm.have()) return 3;
        String mode = weather.sky.precipitation.mode;
		return getPrecipPriority(mode);
    }

    /**
     * Picks the interval with the highest priority; on equal priority with precipitation,
     * the more intense one wins.
     */
    public static WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> list) {
        // The list must not be empty, and a single element is returned without any scoring.
        Assert.assertFalse(list.isEmpty(), "List empty");
        WeatherInterval result = null;
        if (list.size() == 1) {
            return list.get(0);
        }
        // The loop keeps the best pick so far. For example, rain (2), then a thunderstorm (3),
        // then heavy rain (2) yields the thunderstorm, because only a strictly higher priority, or
        // an equal priority with greater intensity, replaces the current pick.
        for(int i = 0; i < list.size(); i++) {
            WeatherInterval candidate = list.get(i);
            if (result == null) {
                result = candidate;
                continue;
            }
            int priorityCurrent = getPriority(result.getWeather());
            int priorityCandidate = getPriority(candidate.getWeather());

            boolean isPrecipCurrent = result.getWeather().sky.precipitation.isRain()
                    || result.getWeather().sky.precipitation.isSnow()
                    || result.getWeather().sky.precipitation.isHail();

            // On a tie, intensity is compared only when the current pick has rain, snow or hail. A
            // negative compareIntensity result lets the candidate win; otherwise the earlier
            // interval stays.
            if(priorityCandidate == priorityCurrent) {
                if (isPrecipCurrent) {
                    int intensityCompare = WeatherUtil.compareIntensity(result.getWeather().sky.precipitation.intensity, candidate.getWeather().sky.precipitation.intensity);
                    if (intensityCompare < 0) {
                        result = candidate;
                    }
                }
            }
            if(priorityCandidate > priorityCurrent) {
                result = candidate;
            }
            
        }
       
        return result;
    }
}
