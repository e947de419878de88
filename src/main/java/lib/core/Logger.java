/*
 * Sends log lines to android.util.Log and keeps the last hundred, prefixed by their tag, in an
 * in-memory buffer that dump() returns. Every write passes through the synchronized write(), so
 * lines from any thread land in the buffer whole and in call order. The formatted variants call
 * String.format only when arguments are given. Debug lines appear only while enabled is set.
 */
package lib.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import rs.lib.util.Utils;

/**
 * The app's log. Every line goes to android.util.Log and to a short buffer that dump() returns.
 */
public final class Logger {
    private static final String TAG = "app";
    private static final int BUFFER_SIZE = 100;
    private static final Deque<String> buffer = new ArrayDeque<>();

    /**
     * Gates debug output.
     */
    public static boolean enabled = false;

    private Logger() {
    }

    /**
     * Synchronized with dump(), so the deque, which is not thread-safe, is never read while it is
     * being changed.
     */
    private static synchronized void write(int priority, String tag, String message) {
        android.util.Log.println(priority, tag, message);
        if (buffer.size() == BUFFER_SIZE) {
            buffer.removeFirst();
        }
        buffer.addLast(tag + ": " + message);
    }

    private static String format(String fmt, Object... args) {
        // Without arguments the text is used as is, so a message such as "50%" is not parsed as a
        // format and cannot throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void log(String message) {
        write(android.util.Log.INFO, TAG, message);
    }

    public static void log(String tag, String fmt, Object... args) {
        write(android.util.Log.INFO, tag, format(fmt, args));
    }

    public static void debug(String message) {
        // While disabled, the line reaches neither logcat nor the buffer; trace() writes at debug
        // priority without this gate.
        if (enabled) write(android.util.Log.DEBUG, TAG, message);
    }

    public static void debug(String tag, String fmt, Object... args) {
        if (enabled) write(android.util.Log.DEBUG, tag, format(fmt, args));
    }

    public static void info(String message) {
        write(android.util.Log.INFO, TAG, message);
    }

    public static void info(String tag, String fmt, Object... args) {
        write(android.util.Log.INFO, tag, format(fmt, args));
    }

    public static void warn(String message) {
        write(android.util.Log.WARN, TAG, message);
    }

    public static void warn(String tag, String message) {
        write(android.util.Log.WARN, tag, message);
    }

    public static void error(String message) {
        write(android.util.Log.ERROR, TAG, message);
    }

    public static void error(String tag, String message) {
        write(android.util.Log.ERROR, tag, message);
    }

    public static void error(String tag, String fmt, Object... args) {
        write(android.util.Log.ERROR, tag, format(fmt, args));
    }

    public static void error(Throwable t) {
        write(android.util.Log.ERROR, TAG, Utils.describe(t));
    }

    public static void error(String tag, Throwable t) {
        write(android.util.Log.ERROR, tag, Utils.describe(t));
    }

    /**
     * Logs the current stack.
     */
    public static void trace() {
        write(android.util.Log.DEBUG, TAG, Utils.stackTrace());
    }

    public static void trace(String tag, String message) {
        write(android.util.Log.DEBUG, tag, message);
    }

    public static void trace(String tag, String fmt, Object... args) {
        write(android.util.Log.DEBUG, tag, format(fmt, args));
    }

    /**
     * The buffered lines, "" when there are none.
     */
    public static synchronized String dump() {
        return String.join("\n", buffer);
    }

    /**
     * The map's entries one a line, null when it is empty.
     */
    public static String dump(Map<?, ?> map) {
        if (map == null || map.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Every entry, the last included, ends with a newline; keys and values are rendered
            // with String.valueOf.
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    public static void log(Throwable t) {
        write(android.util.Log.INFO, TAG, Utils.describe(t));
    }
}
