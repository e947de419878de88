/*
 * Stores tile data by coordinate, with put, get and remove for single tiles.
 */
package yo.radar.tile.repository;

import yo.radar.model.RadarTile;

public interface TileCache {

    void put(TileData data);

    TileData get(RadarTile coord);

    void remove(RadarTile coord);
}
