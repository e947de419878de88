/*
 * Converts density-independent sizes to pixels with the context's display density.
 */
package lib.core.android.display;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Pixels of the given density-independent size.
     */
    public static float dp(Context context, float dp) {
        // At a density of 2, 8 dp gives 16 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
