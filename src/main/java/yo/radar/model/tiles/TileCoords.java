/*
 * Holds the address of a map tile. Equality and hashing use all three coordinates.
 */
package yo.radar.model.tiles;

import java.util.Locale;

/**
 * A slippy-map tile address: x east, y south, zoom z.
 */
public class TileCoords {
    /**
     * x and y are public and can be changed, so an instance must not change while it is a key in a
     * hash map or set.
     */
    public int x;
    public int y;
    private final int z;

    public TileCoords(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileCoords && ((TileCoords) o).x == x && ((TileCoords) o).y == y && ((TileCoords) o).z == z;
    }

    @Override
    public int hashCode() {
        // Example: x=1, y=2, z=3 gives (31 + 2) × 31 + 3 = 1026.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, z=%d", x, y, z);
    }
}
