// Stand-in for the Google Maps SDK (play-services-maps): a tile overlay on the map. While visible
// it asks its provider for each tile the camera shows that it does not hold yet.
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final TileProvider provider;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private final Runnable refresh;
    private final Runnable removal;
    private volatile boolean visible;

    public TileOverlay(TileOverlayOptions options, Runnable refresh, Runnable removal) {
        provider = options.provider;
        visible = options.visible;
        this.refresh = refresh;
        this.removal = removal;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) refresh.run();
    }

    public void remove() {
        visible = false;
        removal.run();
    }

    public void clearTileCache() {
        tiles.clear();
        refresh.run();
    }

    /**
     * Map thread: fetches the tiles x0..x1, y0..y1 at zoom z that it lacks.
     */
    public void fetch(int x0, int y0, int x1, int y1, int z) {
        for (int x = x0; x <= x1 && visible; x++) {
            for (int y = y0; y <= y1 && visible; y++) {
                String key = x + "_" + y + "_" + z;
                if (tiles.containsKey(key)) continue;
                Tile tile = provider.getTile(x, y, z);
                if (tile != null) tiles.put(key, tile);
            }
        }
    }
}
