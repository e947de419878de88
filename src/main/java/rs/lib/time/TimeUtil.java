package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * Now in GMT milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * GMT ms as the server's date-time text, e.g. "2024-05-01T12:00:00Z"; parseTime reads it back.
     */
    public static String formatTime(long time) {
        return createFormat().format(time);
    }

    /**
     * 0 (undefined) for null or unreadable text.
     */
    public static long parseTime(String text) {
        if (text == null) return 0;
        try {
            return createFormat().parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isUndefined(long time) {
        return time == 0;
    }

    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Whole hours since 1970.
     */
    public static long toHours(long time) {
        return Math.floorDiv(time, HOUR);
    }

    public static String formatDateTime(long time) {
        return formatTime(time);
    }

    /**
     * GMT ms to the local time (as ms) of a time zone given in hours.
     */
    public static long toLocal(long gmt, float timeZone) {
        return gmt + (long) (timeZone * HOUR);
    }

    public static int hourOfDay(long time) {
        return (int) Math.floorMod(time, DAY) / (int) HOUR;
    }

    /**
     * Days from the date of b to the date of a.
     */
    public static long dayDelta(long a, long b) {
        return Math.floorDiv(a, DAY) - Math.floorDiv(b, DAY);
    }

    /**
     * Today's local date (its midnight, local ms) in the time zone.
     */
    public static long getTodayDate(float timeZone) {
        return Math.floorDiv(toLocal(now(), timeZone), DAY) * DAY;
    }

    private static final long MINUTE = 60000L;

    /**
     * Local time (as ms) to GMT ms for a time zone given in hours.
     */
    public static long toGmt(long local, float timeZone) {
        return local - (long) (timeZone * HOUR);
    }

    /**
     * Now as local time (ms) of a time zone given in hours.
     */
    public static long nowIn(float timeZone) {
        return toLocal(now(), timeZone);
    }

    /**
     * The same day at the given hour, e.g. 23.99f for 23:59:24.
     */
    public static long atHour(long time, float hour) {
        return Math.floorDiv(time, DAY) * DAY + (long) (hour * HOUR);
    }

    public static int minuteOfHour(long time) {
        return (int) (Math.floorMod(time, HOUR) / MINUTE);
    }

    public static int secondOfMinute(long time) {
        return (int) (Math.floorMod(time, MINUTE) / 1000);
    }

    /**
     * 1 for January 1st.
     */
    public static int dayOfYear(long time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * As h:mm:ss.
     */
    public static String formatDuration(long ms) {
        return String.format(Locale.US, "%d:%02d:%02d", ms / HOUR, ms % HOUR / MINUTE, ms % MINUTE / 1000);
    }
}
