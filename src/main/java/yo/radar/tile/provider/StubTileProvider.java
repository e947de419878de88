package yo.radar.tile.provider;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Throwing null raises a NullPointerException, so every method here fails when called.
 */
public class StubTileProvider implements TileProvider {

    public void unsupported() {
        throw null;
    }

    @Override
    public Tile getTile (int x, int y, int zoom) {
        throw null;
    }
}
