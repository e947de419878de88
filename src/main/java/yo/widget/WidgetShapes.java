package yo.widget;

import yo.lib.model.server.YoServer;

/**
 * The shapes of the weather widgets and their icons.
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
}
