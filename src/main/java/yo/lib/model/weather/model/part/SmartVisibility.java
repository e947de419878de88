package yo.lib.model.weather.model.part;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoNumber;

/**
 * Visibility in metres: the reported distance (raw) when there is one, otherwise guessed from the
 * clouds.
 */
public class SmartVisibility extends YoNumber {
    public final YoNumber raw = new YoNumber();
    private final WeatherSky sky;

    public SmartVisibility(WeatherSky sky) {
        this.sky = sky;
    }

    public void validate() {
        String clouds = sky.clouds.getValue();
        if (raw.isProvided()) value = raw.getValue();
        else if (Cwf.CLOUDS_MOSTLY_CLOUDY.equals(clouds)) value = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
        else if (Cwf.CLOUDS_OVERCAST.equals(clouds)) value = Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
        else value = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
    }

    @Override
    public void clear() {
        super.clear();
        raw.clear();
    }

    /**
     * The validated distance in metres; NaN before validate().
     */
    public float resolveDistance() {
        return value;
    }
}
