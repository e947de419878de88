package lib.core;

import android.content.res.Resources;

/**
 * The device screen.
 */
public final class Screen {
    /**
     * Dots per inch.
     */
    public static float density = Resources.getSystem().getDisplayMetrics().densityDpi;
}
