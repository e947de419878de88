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
        return stackTraceToString(new Throwable().getStackTrace());
    }

    public static String stackTraceToString(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : elements) {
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
        return UUID.randomUUID().toString().replace("-", "");
    }
}
