// Stand-in for the Google Maps SDK (play-services-maps): the source of a tile overlay's images.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /**
     * Called on a map thread; null means no tile now.
     */
    Tile getTile(int x, int y, int zoom);
}
