/*
 * Holds one radar time step as an instant; start and end are equal when it is built from a single
 * millisecond value. Its two labels are formatted once, at construction. Equality and hashing use
 * only start and end, so the isNow flag and the layer do not affect map keys.
 */
package yo.radar.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.Assert;

public class Period {
    /**
     * Neither format sets a time zone, so both labels follow the device default.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", new Locale("ru"));
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final long startMillis;
    private final long endMillis;
    private final String dateLabel;
    private final String timeLabel;
    public boolean isNow;
    public RadarLayer layer;

    public Period(long millis) {
        this.startMillis = millis;
        this.endMillis = millis;
        this.dateLabel = DATE_TIME_FORMAT.format(new Date(this.startMillis));
        this.timeLabel = TIME_FORMAT.format(this.startMillis);
    }

    public long getEndMillis() {
        return this.endMillis;
    }

    public String getTimeLabel() {
        return this.timeLabel;
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    public long getTimestamp() {
        return this.startMillis;
    }

    @Override
    public boolean equals(Object o) {
        Period other = (Period)o;
        return this.startMillis == other.getStartMillis() && this.endMillis == other.getEndMillis();
    }

    @Override
    public int hashCode() {
        // The sum of both Long hashes; with start equal to end, the value is twice the hash of one
        // of them.
        return ((Long)this.startMillis).hashCode() + ((Long)this.endMillis).hashCode();
    }

    @Override
    public String toString() {
        String label = this.dateLabel;
        // The pattern yyyy-MM-dd HH:mm gives exactly 16 characters for four-digit years; any other
        // length trips the assertion.
        if(label.length() != 16) {
            String message = "Invalid format " + label;
            boolean valid = label.length() == 16;
            Assert.check(valid, message);
        }

        return String.format("%s, isNow=%b", label, this.isNow);
    }
}
