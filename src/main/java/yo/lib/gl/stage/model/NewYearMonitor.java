/*
 * Tracks whether the moment's local date falls in the garland season and signals only when that
 * answer flips; the flag changes only when the package-private update runs.
 */
package yo.lib.gl.stage.model;

import java.util.Calendar;

import engine.core.system.event.Event;
import ui.event.Signal;
import yo.lib.model.moment.MomentDay;

/**
 * Garlands show around New Year: from December 20 to January 10 of the moment's local date.
 */
public final class NewYearMonitor {
    public final Signal<Event> onGarlandsVisibleChange = new Signal<>();
    private final MomentDay myDay;
    private boolean myShowGarlands;

    NewYearMonitor(MomentDay day) {
        myDay = day;
    }

    public boolean toShowGarlands() {
        return myShowGarlands;
    }

    void update() {
        Calendar c = myDay.getCalendar();
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DAY_OF_MONTH);
        // && binds tighter than ||, so this reads as late December or early January; for example,
        // January 10 shows garlands and January 11 does not.
        boolean show = month == Calendar.DECEMBER && date >= 20 || month == Calendar.JANUARY && date <= 10;
        // Repeated updates with the same answer dispatch nothing.
        if (myShowGarlands == show) return;
        myShowGarlands = show;
        onGarlandsVisibleChange.dispatch(null);
    }
}
