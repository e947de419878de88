package com.crashlytics.android;

import app.core.lib.ErrorReporter;

/**
 * Stands in for Fabric Crashlytics (not on Maven Central): keys become breadcrumbs in the log and
 * exceptions go to the app's ErrorReporter as non-fatal reports.
 */
public class Crashlytics {
    private static final String LOG_TAG = "Crashlytics";

    public static void setString(String key, String value) {
        ErrorReporter.log(LOG_TAG, "%s=%s", key, value);
    }

    public static void logException(Throwable t) {
        ErrorReporter.reporter.report(t);
    }

    public static void setLong(String key, long value) {
        ErrorReporter.log(LOG_TAG, "%s=%d", key, value);
    }

    public static void setInt(String key, int value) {
        ErrorReporter.log(LOG_TAG, "%s=%d", key, value);
    }

    public static void setBool(String key, boolean value) {
        ErrorReporter.log(LOG_TAG, "%s=%b", key, value);
    }
}
