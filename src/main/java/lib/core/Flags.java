package lib.core;

import android.os.Build;

/**
 * Feature switches of the build and the platform.
 */
public final class Flags {
    public static boolean enabled = false;
    /**
     * A restricted build: no user landscapes.
     */
    public static boolean restricted = false;
    /**
     * The main screen shows only the landscape and its toolbar.
     */
    public static boolean minimalUi = false;
    /**
     * Android 10+: user landscapes live in the document tree the user grants.
     */
    public static boolean scopedStorage = Build.VERSION.SDK_INT >= 29;
    public static boolean storageAccessRequired = Build.VERSION.SDK_INT >= 29;
    /**
     * The system pickers need no storage permission under scoped storage.
     */
    public static boolean skipPermissionCheck = Build.VERSION.SDK_INT >= 29;

    private Flags() {
    }
    /**
     * New photo landscapes are written straight into the granted document tree; else they are
     * kept locally and moved there once the tree is granted.
     */
    public static boolean useDocumentStorage = false;

    /**
     * The wallpaper reads its location's weather from the cache at start.
     */
    public static boolean weatherCache = true;
}
