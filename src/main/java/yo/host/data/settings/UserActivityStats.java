/*
 * Keeps a running count of photo landscapes made, stored in the shared "settings" preferences.
 */
package yo.host.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import common.base.AppRuntime;

/**
 * Counts of what the user has done, in the settings.
 */
public final class UserActivityStats {
    private static final String KEY_PHOTO_LANDSCAPES_MADE = "photoLandscapesMade";

    private UserActivityStats() {
    }

    public static void onPhotoLandscapeMade() {
        SharedPreferences preferences = AppRuntime.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Reads the count, starting from 0 when it is absent, adds one, and writes it back
        // asynchronously with apply().
        preferences.edit().putInt(KEY_PHOTO_LANDSCAPES_MADE, preferences.getInt(KEY_PHOTO_LANDSCAPES_MADE, 0) + 1).apply();
    }
}
