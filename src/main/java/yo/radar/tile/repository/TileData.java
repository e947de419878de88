/*
 * Holds one tile's coordinate, encoded image bytes and load state. All fields are public and
 * mutable, and the repository changes state after construction.
 */
package yo.radar.tile.repository;

import yo.radar.model.RadarTile;

/**
 *   Data object representing a tile with some metadata
 */
public class TileData {

    /**
     * These are the values for state; isLoading, isReady and isFailed each test one of them.
     */
    public final static int LOADING = 1;
    public final static int DATA_READY = 2;
    public static final int FAILED = 3;

    /**
     * Pixel edge length of the tiles that are produced, shared by all instances.
     */
    public static int tileSize = 256;

    public int state;
    public byte[] data;
    public RadarTile coord;

    public TileData(RadarTile coord, byte[] data) {
        this(coord, DATA_READY, data);
    }

    public boolean isFailed() {

        return state == TileData.FAILED;
    }

    public boolean isReady() {

        return state == TileData.DATA_READY;
    }

    public boolean isLoading() {return state == LOADING;}

    @Override
    public String toString() {

        return String.format("param=%s,state=%d,size=%d", coord, state, data.length);
    }

    public TileData(RadarTile coord, int state, byte[] data) {

        this.coord = coord;
        this.data = data;
        this.state = state;
    }


}
