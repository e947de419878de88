/*
 * Passes the morning rain-check alarm on to the host's rain notification controller.
 */
package yo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.Host;

/**
 * The morning alarm of the rain check.
 */
public class RainCheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Host.getInstance().getRainNotificationController().onAutomaticCheckAlarm();
    }
}
