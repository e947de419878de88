/*
 * Identifies one map tile by coordinates, time period and layer, plus a high-resolution flag.
 * Equality compares coordinates and period only, so tiles for the same place and time on different
 * layers or resolutions are equal. Hashing uses coordinates alone, which agrees with that
 * equality.
 */
package yo.radar.model;

import java.util.Locale;

import yo.radar.model.tiles.TileCoords;

public class RadarTile {
    private TileCoords coords;
    private Period period;
    private boolean highRes;
    private RadarLayer layer;

    /**
     * Copy constructor; unlike the other constructors it carries over highRes, which they leave
     * false.
     */
    public RadarTile(RadarTile tile) {
        this(tile.getX(), tile.getY(), tile.getZ(), tile.getPeriod(), tile.getLayer());
        this.highRes = tile.highRes;
    }

    public RadarTile(int x, int y, int z, Period period, RadarLayer layer) {
        this(new TileCoords(x, y, z), period, layer);
    }

    public RadarTile(TileCoords coords, Period period, RadarLayer layer) {
        this.period = period;
        this.coords = coords;
        this.layer = layer;
    }

    public RadarLayer getLayer() {
        return this.layer;
    }

    public TileCoords getCoords() {
        return this.coords;
    }

    public Period getPeriod() {
        return this.period;
    }

    public int getX() {
        return this.coords.getX();
    }

    public int getY() {
        return this.coords.getY();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof RadarTile)) {
            return false;
        } else {
            RadarTile other = (RadarTile)o;
            return this.coords.equals(other.getCoords()) && this.period.equals(other.getPeriod());
        }
    }

    public int getZ() {
        return this.coords.getZ();
    }

    public boolean isHighRes() {
        return this.highRes;
    }

    @Override
    public int hashCode() {
        // Tiles at one place across many periods share a hash value, and equals then tells them
        // apart by period.
        return this.coords.hashCode();
    }

    @Override
    public String toString() {
        // The period appears only by its HH:mm label, so periods on different days print alike.
        return String.format(Locale.US, "%s, period=%s, highRes=%b, layerId=%d", this.coords, this.getPeriod().getTimeLabel(), this.isHighRes(), this.layer.getLayerId());
    }

    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }
}
