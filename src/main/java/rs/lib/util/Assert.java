package rs.lib.util;

import app.core.lib.ErrorReporter;
import common.base.AppRuntime;
import lib.core.engine.Debug;

/**
 * Debug assertions: a failed one throws when Debug.enabled, otherwise it is reported and the
 * caller goes on.
 */
public final class Assert {
    private Assert() {
    }

    private static void fail(String msg) {
        IllegalStateException e = new IllegalStateException(msg);
        if (Debug.enabled) throw e;
        ErrorReporter.reporter.report(e);
    }

    public static void assertMainThread() {
        if (!AppRuntime.getInstance().isMainThread()) fail("Not the main thread: " + Thread.currentThread().getName());
    }

    public static void checkNotNull(Object o, String msg) {
        if (o == null) fail(msg);
    }

    public static void assertNull(Object o, String msg) {
        if (o != null) fail(msg);
    }

    public static void check(boolean mustBeTrue, String msg) {
        if (!mustBeTrue) fail(msg);
    }
}
