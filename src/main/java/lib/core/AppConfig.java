package lib.core;

import android.content.Context;

import lib.core.engine.UiDpi;

/**
 * The build's and the device's configuration.
 */
public final class AppConfig {
    /**
     * The wallpaper shows through its GL view (windowed or full screen) rather than the plain one.
     */
    public static boolean useGlView = true;
    /**
     * Index in UiDpi.registry of the last UI dpi given by getUiDpi().
     */
    public static int uiDpiIndex;

    private AppConfig() {
    }

    /**
     * The largest UI dpi bucket not above the display density.
     */
    public static UiDpi getUiDpi(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int index = 0;
        for (int i = 1; i < UiDpi.registry.getIds().length; i++) {
            if (UiDpi.registry.get(i).scale <= density) index = i;
        }
        uiDpiIndex = index;
        return UiDpi.registry.get(index);
    }
}
