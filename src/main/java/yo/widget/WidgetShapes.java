package yo.widget;

import yo.app.R;

/**
 * The weather icon families of the widget shapes. The app has one family, the colour icons
 * weather_icons_color_large_00..15, whose resource ids follow the icon index.
 */
public final class WidgetShapes {
    private WidgetShapes() {
    }

    /**
     * The resource id of icon 0 of the shape's family.
     */
    public static int getResourceId(String name) {
        return R.drawable.weather_icons_color_large_00;
    }
}
