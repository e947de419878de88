package yo.lib.model.moment;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.util.ObjectUtil;

/**
 * The local date of the moment, its season and its notable dates.
 */
public final class MomentDay {
    /**
     * St Valentine's day, February 14: the heart lantern and the angel show.
     */
    public static final int HEART_DAY = 2;
    private static final String[] SEASONS = {"winter", "spring", "summer", "autumn"};
    private static final long DAY_MS = 24 * 3600 * 1000;

    private long myDate;
    private String mySeasonId;
    private String myDebugSeasonId;

    /**
     * Local time of the moment in ms, 0 until the moment is applied.
     */
    public long getDate() {
        return myDate;
    }

    public boolean isNotableDate(int id) {
        Calendar c = getCalendar();
        return id == HEART_DAY && c.get(Calendar.MONTH) == Calendar.FEBRUARY && c.get(Calendar.DAY_OF_MONTH) == 14;
    }

    /**
     * "winter", "spring", "summer" or "autumn" by month and hemisphere, unless a debug season is set.
     */
    public String getSeasonId() {
        return mySeasonId;
    }

    /**
     * Takes effect at the moment model's next apply(); null goes back to the date's season.
     */
    public void setDebugSeasonId(String id) {
        myDebugSeasonId = id;
    }

    /**
     * A calendar in GMT holding the local date.
     */
    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(myDate);
        return c;
    }

    /**
     * True when the local day or the season changed.
     */
    boolean update(long localTime, double latitude) {
        long oldDay = Math.floorDiv(myDate, DAY_MS);
        String oldSeason = mySeasonId;
        myDate = localTime;
        int month = getCalendar().get(Calendar.MONTH) + (latitude < 0 ? 6 : 0);
        mySeasonId = myDebugSeasonId != null ? myDebugSeasonId : SEASONS[(month + 1) % 12 / 3];
        return oldDay != Math.floorDiv(myDate, DAY_MS) || !ObjectUtil.equal(oldSeason, mySeasonId);
    }
}
