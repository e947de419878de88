package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Target type for the times field of RadarImage in the capabilities JSON: the image times
 * ("available", ascending, UTC ISO-8601) and the current one.
 */
public class ImageTimes {
    @SerializedName("available")
    public List<String> available;
    @SerializedName("current")
    public String current;
    private transient long[] times = new long[0];
    private transient int nowIndex;

    public ImageTimes() {
    }

    public String getTime() {
        return current;
    }

    /**
     * Parses the times (none when one is malformed); the "now" one is the last that is not after
     * the current time.
     */
    public void validate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        times = new long[available.size()];
        nowIndex = 0;
        try {
            long now = format.parse(current).getTime();
            for (int i = 0; i < times.length; i++) {
                times[i] = format.parse(available.get(i)).getTime();
                if (times[i] <= now) {
                    nowIndex = i;
                }
            }
        } catch (ParseException e) {
            times = new long[0];
        }
    }

    public long[] getTimes() {
        return times;
    }

    public int getNowIndex() {
        return nowIndex;
    }
}
