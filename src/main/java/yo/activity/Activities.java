package yo.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Intents of the app's screens for the app's other components.
 */
public final class Activities {
    /**
     * The main screen.
     */
    public static Intent createIntent(Context context) {
        return WeatherActivity.createIntent(context);
    }
}
