/*
 * Builds the URL of an NWS radar tile from its coordinates and a time window, both ends formatted
 * in UTC.
 */
package yo.radar.model.tiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.radar.model.RadarConfig;

/**
 * The address of an NWS radar tile on the radar host: nws/tile/{z}/{x}/{y}?start=..&end=.. (UTC).
 */
public final class UrlBuilder {
    private UrlBuilder() {
    }

    public static String build(int x, int y, int z, long startMs, long endMs) {
        // A new formatter is made on each call because SimpleDateFormat cannot be shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: build(3, 5, 4, 0, 3600000) gives host +
        // "nws/tile/4/3/5?start=1970-01-01T00:00:00Z&end=1970-01-01T01:00:00Z".
        return RadarConfig.getInstance().getHost() + "nws/tile/" + z + "/" + x + "/" + y
            + "?start=" + format.format(new Date(startMs)) + "&end=" + format.format(new Date(endMs));
    }
}
