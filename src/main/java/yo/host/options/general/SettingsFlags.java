package yo.host.options.general;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import common.base.AppRuntime;

/**
 * Keys of the things the user has seen (an update's news), kept in the app's "settings"
 * preferences.
 */
public final class SettingsFlags {
    private static final String KEY_SEEN = "seen";

    private static SharedPreferences preferences() {
        return AppRuntime.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isSeen(String key) {
        return preferences().getStringSet(KEY_SEEN, new HashSet<>()).contains(key);
    }

    public static void markSeen(String key) {
        Set<String> seen = new HashSet<>(preferences().getStringSet(KEY_SEEN, new HashSet<>()));
        seen.add(key);
        preferences().edit().putStringSet(KEY_SEEN, seen).apply();
    }
}
