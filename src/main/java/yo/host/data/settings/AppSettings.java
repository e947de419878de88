package yo.host.data.settings;

import android.content.SharedPreferences;

import common.base.AppRuntime;

/**
 * Values kept in the app's settings.
 */
public final class AppSettings {
    private AppSettings() {
    }

    static SharedPreferences preferences() {
        return AppRuntime.getInstance().getContext().getSharedPreferences("settings", 0);
    }

    public static long getLong(String key, long dflt) {
        return preferences().getLong(key, dflt);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
