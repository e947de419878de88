// Stand-in for Firebase Analytics (not on Maven Central): events go to the app's log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import lib.core.Logger;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Logger.debug("analytics", "%s %s", name, params);
    }

    public void setUserProperty(String name, String value) {
        Logger.debug("analytics", "user property %s=%s", name, value);
    }
}
