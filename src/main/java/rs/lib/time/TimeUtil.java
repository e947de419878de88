package rs.lib.time;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * Now in GMT milliseconds.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
