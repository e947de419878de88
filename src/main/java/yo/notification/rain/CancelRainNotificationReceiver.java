package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Withdraws the rain notification (id 32): the noon alarm and the controller send here.
 */
public class CancelRainNotificationReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 32;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
