package yo.radar.tile.view;

/**
 * A moment on the timeline: its label, whether it is now, its time (GMT ms) and its place on the
 * line from 0 (start) to 1 (end).
 */
public class TimeLineEntry {
    public final String label;
    public final boolean isNow;
    public final long timestamp;
    public final float fraction;

    public TimeLineEntry(String label, boolean isNow, long timestamp, float fraction) {
        this.label = label;
        this.isNow = isNow;
        this.timestamp = timestamp;
        this.fraction = fraction;
    }
}
