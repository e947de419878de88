/*
 * Computes an apparent temperature in validate() from the temperature, humidity and wind parts it
 * shares with the weather. The stored custom value takes priority over the formula.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * The apparent temperature (°C): the provider's own value when it gives one, otherwise derived from
 * temperature, humidity and wind (Steadman).
 */
public class FeelsLikeTemperature extends YoNumber {
    private final YoNumber temperature;
    private final YoNumber humidity;
    private final Wind wind;
    /**
     * Holds the provider's value. setContent and clear keep it in step with the derived number.
     */
    private final YoNumber customValue = new YoNumber();

    public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.wind = wind;
    }

    public YoNumber getCustomValue() {
        return customValue;
    }

    public void setContent(FeelsLikeTemperature content) {
        setNumber(content);
        customValue.setNumber(content.customValue);
    }

    public void validate() {
        if (customValue.isProvided()) {
            value = customValue.getValue();
            return;
        }
        float t = temperature.getValue();
        // Missing wind counts as calm. For example, t=20, humidity 50, no wind gives vapour
        // pressure about 11.7 hPa, so the result is about 20 + 3.85 - 4 = 19.85.
        float speed = wind.speed.isProvided() ? wind.speed.getValue() : 0;
        double vapourPressure = humidity.getValue() / 100 * 6.105 * Math.exp(17.27 * t / (237.7 + t));
        value = (float) (t + 0.33 * vapourPressure - 0.70 * speed - 4.00);
    }

    @Override
    public void clear() {
        // Clearing the custom value too means the next validate() falls back to the formula.
        super.clear();
        customValue.clear();
    }
}
