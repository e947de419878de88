package yo.host.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import common.base.AppRuntime;

/**
 * The user's app settings and values kept with them, in the app's "settings" preferences.
 */
public final class AppSettings {
    private AppSettings() {
    }

    static SharedPreferences preferences() {
        return AppRuntime.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isNotificationsEnabled() {
        return preferences().getBoolean("notifications", true);
    }

    /**
     * Badges on the app's buttons for news such as an update.
     */
    public static boolean isBadgeEnabled() {
        return preferences().getBoolean("badge", true);
    }

    public static long getLong(String key, long dflt) {
        return preferences().getLong(key, dflt);
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }
}
