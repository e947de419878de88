/*
 * Carries one rain check's outcome: weatherBySlot keeps the chosen weather at index 0 and the
 * strongest weather per precipitation kind at indices 1 to 3, while timestamps holds one local
 * start time per period of the day, with 0 meaning none. The static helpers produce the indices
 * for these two arrays.
 */
package yo.notification;

import lib.core.TaskError;
import rs.lib.time.TimeUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class RainCheckResult {
    public TaskError error;
    public MomentWeather[] weatherBySlot = new MomentWeather[4];
    public long[] timestamps = new long[4];

    /**
     * Hours 5–11 give MORNING, 12–16 DAY and 17–21 EVENING; hours 22–23 and 0–4 fall through to
     * NIGHT.
     */
    public static int periodOfDay(long moment) {
        int hour = TimeUtil.hourOfDay(moment);
        if (hour >= 5 && hour <12) {
            return MORNING;
        }
        if (hour >= 12 && hour <17) {
            return DAY;
        }
        if (hour >= 17 && hour <22) {
            return EVENING;
        }
        return NIGHT;
    }

    public static int slotFor(MomentWeather w) {
        Precipitation precipitation = w.sky.precipitation;
        // With no rain or hail the slot is -1, but a thunderstorm overrides any result, so hail
        // with thunder lands in slot 3.
        int slot = precipitation.isRain() ? RAIN : precipitation.isHail() ? HAIL : NONE;
        if (w.sky.thunderstorm.have()) {
            slot = THUNDERSTORM;
        }
        return slot;
    }

    public void resetTimestamps() {
        timestamps = new long[4];
    }

    public void setPrimary(MomentWeather value) {
        weatherBySlot[RESULT] = value;
    }

    public MomentWeather getNightWeather() {
        return weatherBySlot[NIGHT];
    }

    public MomentWeather getPrimary() {
        return weatherBySlot[RESULT];
    }

    private static final int RESULT = 0;
    private static final int RAIN = 1;
    private static final int HAIL = 2;
    private static final int THUNDERSTORM = 3;
    private static final int NONE = -1;

    public static final int MORNING = 0;
    public static final int DAY = 1;
    public static final int EVENING = 2;
    public static final int NIGHT = 3;
}
