package yo.radar.model.geo;

import yo.radar.model.tiles.TileCoords;

/**
 * A tile range: x from the south-west tile's to the north-east tile's, y from the north-east
 * tile's to the south-west tile's.
 */
public class TileBounds {
    private final TileCoords northEast;
    private final TileCoords southWest;

    public TileBounds(TileCoords northEast, TileCoords southWest) {
        this.northEast = northEast;
        this.southWest = southWest;
    }

    public TileCoords getNorthEast() {
        return northEast;
    }

    public TileCoords getSouthWest() {
        return southWest;
    }
}
