package lib.core;

/**
 * The app's feature flags.
 */
public final class Flags {
    /**
     * The main screen shows only the landscape and its toolbar.
     */
    public static boolean minimalUi = false;

    /**
     * The wallpaper reads its location's weather from the cache at start.
     */
    public static boolean weatherCache = true;
}
