/*
 * Builds a child tile from an ancestor's data and finds ancestor coordinates at lower zoom.
 */
package yo.radar.tile.repository;

import yo.radar.model.RadarTile;

public interface TileZoomer {

    TileData zoomTile(RadarTile coord, TileData parentTile);

    RadarTile parentOf(RadarTile child, int newZoom);
}
