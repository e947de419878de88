// Stand-in for the Google Maps SDK (play-services-maps): screen points to and from LatLng for a
// camera without tilt or bearing, Web Mercator with 256 px tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double left;
    private final double top;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        worldSize = 256 * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        left = worldX(camera.target) - width / 2.0;
        top = worldY(camera.target) - height / 2.0;
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng p) {
        double lat = Math.toRadians(p.latitude);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
    }

    /**
     * Tile range [x0, y0, x1, y1] that the screen shows at tile zoom z.
     */
    int[] tileRange(int z) {
        double scale = Math.pow(2, z) / worldSize;
        int max = (1 << z) - 1;
        return new int[] {clamp(left * scale, max), clamp(top * scale, max), clamp((left + width) * scale, max), clamp((top + height) * scale, max)};
    }

    private static int clamp(double v, int max) {
        return Math.max(0, Math.min(max, (int) Math.floor(v)));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (left + point.x) / worldSize;
        double y = (top + point.y) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location) - left), (int) Math.round(worldY(location) - top));
    }

    /**
     * All corners are (0,0) while the map has no size yet.
     */
    public VisibleRegion getVisibleRegion() {
        if (width == 0 || height == 0) {
            LatLng zero = new LatLng(0, 0);
            return new VisibleRegion(zero, zero, zero, zero);
        }
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, height)),
            fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(width, 0)));
    }
}
