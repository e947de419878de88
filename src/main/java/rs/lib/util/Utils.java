/*
 * Static helpers that turn stacks and throwables into text, make random identifiers, measure the
 * distance between coordinates and log a warning for null.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

public final class Utils {
    private Utils() {
    }

    /**
     * The current stack.
     */
    public static String stackTrace() {
        // The stack's first frame is this method itself, followed by its caller.
        return stackTraceToString(new Throwable().getStackTrace());
    }

    public static String stackTraceToString(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : elements) {
            // One indented line per frame; an empty array gives an empty string.
            sb.append("    at ").append(e).append('\n');
        }
        return sb.toString();
    }

    /**
     * The throwable with its stack.
     */
    public static String describe(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A string that no other call returns.
     */
    public static String uniqueString() {
        // 32 hexadecimal characters from a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Great-circle distance in metres.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // Haversine formula with a mean Earth radius of 6371000 m; one degree of latitude gives
        // about 111195 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    public static void logIfNull(Object value, String message) {
        if (value == null) lib.core.Logger.warn(message);
    }
}
