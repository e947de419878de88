package yo.radar.model.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.radar.model.tiles.TileCoords;

/**
 * Web Mercator tile maths (256 px tiles, y grows southward).
 */
public final class TileMath {
    private TileMath() {
    }

    public static class Bounds {
        public double north;
        public double south;
        public double east;
        public double west;
    }

    public static Bounds tileBounds(int x, int y, int z) {
        double n = 1 << z;
        Bounds b = new Bounds();
        b.west = x / n * 360 - 180;
        b.east = (x + 1) / n * 360 - 180;
        b.north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        b.south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        return b;
    }

    /**
     * The tile zoom the map shows at a camera zoom.
     */
    public static int toTileZoom(float cameraZoom) {
        return (int) Math.floor(cameraZoom);
    }

    /**
     * Null while there is no visible region.
     */
    public static TileCoords getTileCoord(LatLng location, VisibleRegion region, int zoom) {
        if (region == null) {
            return null;
        }
        int max = (1 << zoom) - 1;
        double lat = Math.toRadians(location.latitude);
        double x = (location.longitude + 180) / 360 * (max + 1);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (max + 1);
        return new TileCoords(clamp(x, max), clamp(y, max), zoom);
    }

    private static int clamp(double v, int max) {
        return Math.max(0, Math.min(max, (int) Math.floor(v)));
    }

    /**
     * The tiles the region shows; an empty range while there is no region.
     */
    public static TileBounds getTileBounds(VisibleRegion region, int zoom) {
        if (region == null) {
            return new TileBounds(new TileCoords(-1, 0, zoom), new TileCoords(0, -1, zoom));
        }
        return new TileBounds(getTileCoord(region.farRight, region, zoom), getTileCoord(region.nearLeft, region, zoom));
    }
}
