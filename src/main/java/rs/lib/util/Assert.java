/*
 * Static guards that each test one condition and pass a message to fail, which builds the
 * IllegalStateException and either throws or reports it.
 */
package rs.lib.util;

import app.core.lib.ErrorReporter;
import common.base.AppRuntime;
import lib.core.engine.Debug;

/**
 * Checks that throw in a debug build and otherwise report the failure and return.
 */
public final class Assert {
    private Assert() {
    }

    private static void fail(String message) {
        IllegalStateException e = new IllegalStateException(message);
        // Outside a debug build nothing is thrown, so the caller carries on past the failed check
        // and must cope with the bad value.
        if (Debug.enabled) throw e;
        ErrorReporter.reporter.report(e);
    }

    public static void assertMainThread() {
        // The message names the calling thread.
        if (!AppRuntime.getInstance().isMainThread()) fail("Not main thread: " + Thread.currentThread().getName());
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) fail(message);
    }

    public static void assertNull(Object value, String message) {
        if (value != null) fail(message);
    }

    public static void check(boolean mustBeTrue, String message) {
        if (!mustBeTrue) fail(message);
    }

    public static void assertFalse(boolean value, String message) {
        if (value) fail(message);
    }
}
