package yo.lib.model.location.weather;

import yo.lib.model.weather.model.MomentWeather;

/**
 * The weather from start to end (GMT ms); next is the interval that follows.
 */
public class WeatherInterval {
    public String requestId;
    private long start;
    private long end;
    private WeatherInterval next;
    private final MomentWeather weather = new MomentWeather();

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setNext(WeatherInterval next) {
        this.next = next;
    }

    public MomentWeather getWeather() {
        return weather;
    }
}
