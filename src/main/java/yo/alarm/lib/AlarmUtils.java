package yo.alarm.lib;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import common.base.AppRuntime;

public final class AlarmUtils {
    private AlarmUtils() {
    }

    /**
     * Whether exact alarms may be set (from API 31 only with the user's consent).
     */
    public static boolean canUseExact() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = (AlarmManager) AppRuntime.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        return manager.canScheduleExactAlarms();
    }
}
