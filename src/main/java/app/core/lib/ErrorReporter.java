/*
 * Logs errors and breadcrumbs through Logger under one tag. report() also rethrows the error
 * wrapped in a RuntimeException when Debug.throwOnError is set, so callers must expect it to throw
 * in that mode.
 */
package app.core.lib;

import lib.core.Logger;
import lib.core.engine.Debug;

/**
 * Reports errors that the app survives. They are logged; with Debug.throwOnError they throw.
 */
public class ErrorReporter {
    private static final String LOG_TAG = "ErrorReporter";

    /**
     * Shared instance; the field is public and not final, so it can be replaced.
     */
    public static ErrorReporter reporter = new ErrorReporter();

    public void report(Throwable t) {
        Logger.error(LOG_TAG, t);
        if (Debug.throwOnError) {
            throw new RuntimeException(t);
        }
    }

    /**
     * A breadcrumb.
     */
    public static void log(String message) {
        Logger.log(LOG_TAG, message);
    }

    public static void log(String tag, String fmt, Object... args) {
        Logger.log(tag, fmt, args);
    }

    public static void error(String message) {
        Logger.error(LOG_TAG, message);
    }
}
