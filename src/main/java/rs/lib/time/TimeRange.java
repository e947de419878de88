package rs.lib.time;

/**
 * A GMT time range in milliseconds.
 */
public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
