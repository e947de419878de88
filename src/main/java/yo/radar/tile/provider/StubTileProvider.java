package yo.radar.tile.provider;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.radar.model.Period;
import yo.radar.model.RadarTile;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileRepository;

/**
 * The map's tile source for one moment: each tile the map asks for comes from the repository,
 * which gives a placeholder while it loads.
 */
public class StubTileProvider implements TileProvider {
    private final TileRepository repository;
    private final Period period;

    public StubTileProvider(TileRepository repository, Period period) {
        this.repository = repository;
        this.period = period;
    }

    public void unsupported() {
    }

    @Override
    public Tile getTile (int x, int y, int zoom) {
        TileData data = repository.getTile(new RadarTile(x, y, zoom, period, period.layer));
        return data == null ? null : new Tile(TileData.tileSize, TileData.tileSize, data.data);
    }
}
