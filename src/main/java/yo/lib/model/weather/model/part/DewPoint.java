package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * The dew point (°C) derived from temperature and relative humidity (Magnus formula).
 */
public class DewPoint extends YoNumber {
    private final YoNumber temperature;
    private final YoNumber humidity;

    public DewPoint(YoNumber temperature, YoNumber humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    public void validate() {
        float t = temperature.getValue();
        double gamma = Math.log(humidity.getValue() / 100) + 17.62 * t / (243.12 + t);
        value = (float) (243.12 * gamma / (17.62 - gamma));
    }
}
