/*
 * Sets a RemoteViews child's background colour by having RemoteViews call its setBackgroundColor
 * method by name.
 */
package yo.widget.util;

import android.widget.RemoteViews;

public final class WidgetUtils {
    private WidgetUtils() {
    }

    public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
        views.setInt(viewId, "setBackgroundColor", color);
    }
}
