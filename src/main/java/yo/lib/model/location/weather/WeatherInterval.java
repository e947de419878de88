package yo.lib.model.location.weather;

import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The weather from start to end (GMT ms); next is the interval that follows.
 */
public class WeatherInterval {
    public String requestId;
    private long start;
    private long end;
    private WeatherInterval next;
    private final MomentWeather weather;

    public WeatherInterval() {
        weather = new MomentWeather();
    }

    /**
     * A copy with the same times and next, sharing the weather.
     */
    public WeatherInterval(WeatherInterval other) {
        requestId = other.requestId;
        start = other.start;
        end = other.end;
        next = other.next;
        weather = other.weather;
    }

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

    public WeatherInterval getNext() {
        return next;
    }

    /**
     * The times and request, without the weather.
     */
    public String toStringShallow() {
        return requestId + " " + TimeUtil.formatTime(start) + " - " + TimeUtil.formatTime(end);
    }

    @Override
    public String toString() {
        return toStringShallow() + "\n" + weather;
    }
}
