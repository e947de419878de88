package yo.widget;

import yo.app.R;
import yo.lib.model.server.YoServer;

/**
 * The shapes of the weather widgets and their icon families. The app has one family, the colour
 * icons weather_icons_color_large_00..15, whose resource ids follow the icon index; the server
 * serves the same icons by number.
 */
public final class WidgetShapes {
    private WidgetShapes() {
    }

    /**
     * The server folder of a shape's weather icons (null: the colour icons); an icon's URL is this
     * plus its number.
     */
    public static String getIconBase(String shape) {
        return YoServer.geti().getUrl() + "/icons/" + (shape == null ? "color" : shape) + "/";
    }

    /**
     * The resource id of icon 0 of the shape's family.
     */
    public static int getResourceId(String name) {
        return R.drawable.weather_icons_color_large_00;
    }
}
