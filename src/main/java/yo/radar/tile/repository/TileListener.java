/*
 * Told when a tile is requested for download and when tile data is delivered.
 */
package yo.radar.tile.repository;

import yo.radar.model.RadarTile;

public interface TileListener {

    void onTileRequested(RadarTile coord);

    void onTileReady(TileData data);
}
