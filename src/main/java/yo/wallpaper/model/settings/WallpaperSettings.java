package yo.wallpaper.model.settings;

import android.content.Context;
import android.content.SharedPreferences;

import common.base.AppRuntime;

/**
 * The user's wallpaper settings, in the app's "settings" preferences.
 */
public final class WallpaperSettings {
    private WallpaperSettings() {
    }

    private static SharedPreferences preferences() {
        return AppRuntime.getInstance().getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The landscape shows in a window on the home screen instead of full screen.
     */
    public static boolean isWindowed() {
        return preferences().getBoolean("wallpaperWindowed", false);
    }

    /**
     * The window's glass is dark.
     */
    public static boolean isDarkGlass() {
        return preferences().getBoolean("wallpaperDarkGlass", false);
    }

    /**
     * The landscape the user chose for the wallpaper; null: the one of the location.
     */
    public static String getLandscapeId() {
        return preferences().getString("wallpaperLandscapeId", null);
    }
}
