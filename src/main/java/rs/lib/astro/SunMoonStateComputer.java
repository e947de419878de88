package rs.lib.astro;

import base.lib.astro.AstroPosition;
import base.lib.astro.SunMoonState;
import kit.core.geo.EarthPosition;

/**
 * Sun and moon elevation by the low-precision formulas of the Astronomical Almanac (sun to about
 * 0.01°, moon to about 1°, no refraction). compute() fills and returns the same state each call.
 */
public final class SunMoonStateComputer {
    private static final double RAD = Math.PI / 180;
    private static final double OBLIQUITY = 23.4397 * RAD;

    private final SunMoonState myState = new SunMoonState();
    private long myTime;

    public void setTime(long gmtMs) {
        myTime = gmtMs;
    }

    public SunMoonState compute(EarthPosition position) {
        // days since J2000.0
        double d = myTime / 86400000.0 + 2440587.5 - 2451545.0;
        double lat = position.getLatitude() * RAD;
        // local sidereal time
        double st = (280.16 + 360.9856235 * d) * RAD + position.getLongitude() * RAD;

        double m = (357.5291 + 0.98560028 * d) * RAD;
        double c = (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m)) * RAD;
        double sunLongitude = m + c + 102.9372 * RAD + Math.PI;
        setElevation(myState.sunPosition, sunLongitude, 0, st, lat);

        double ml = (218.316 + 13.176396 * d) * RAD;
        double mm = (134.963 + 13.064993 * d) * RAD;
        double mf = (93.272 + 13.229350 * d) * RAD;
        setElevation(myState.moonPosition, ml + 6.289 * RAD * Math.sin(mm), 5.128 * RAD * Math.sin(mf), st, lat);
        return myState;
    }

    /**
     * From ecliptic longitude and latitude to the elevation at the given sidereal time and latitude.
     */
    private static void setElevation(AstroPosition out, double l, double b, double st, double lat) {
        double ra = Math.atan2(Math.sin(l) * Math.cos(OBLIQUITY) - Math.tan(b) * Math.sin(OBLIQUITY), Math.cos(l));
        double dec = Math.asin(Math.sin(b) * Math.cos(OBLIQUITY) + Math.cos(b) * Math.sin(OBLIQUITY) * Math.sin(l));
        double h = st - ra;
        out.elevation = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(h)) / RAD;
    }
}
