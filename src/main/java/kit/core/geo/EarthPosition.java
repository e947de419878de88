package kit.core.geo;

/**
 * A place on the Earth, in degrees (north and east positive).
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
