package yo.radar.util;

import android.content.Context;

/**
 * Radar constants: the log tag, the placeholder tile size and the padding of its icon (tile
 * pixels), and the inset of a tile's touch area (screen pixels, set by init).
 */
public final class AppInfo {
    public static final String LOG_TAG = "Radar";
    public static int tileSize = 256;
    public static int tilePadding = 80;
    public static int TILE_INSET = 8;

    private AppInfo() {
    }

    public static void init(Context context) {
        TILE_INSET = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }
}
