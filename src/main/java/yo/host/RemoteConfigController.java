package yo.host;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's remote config: the values the config service delivers, kept in the app's
 * "remoteConfig" preferences; without a value the default holds (no update).
 */
public class RemoteConfigController {
    private final SharedPreferences myPreferences;

    public RemoteConfigController(Context context) {
        myPreferences = context.getSharedPreferences("remoteConfig", 0);
    }

    public boolean isUpdateAvailable() {
        return myPreferences.getBoolean("updateAvailable", false);
    }

    /**
     * Names the update on offer, so that its news is shown once.
     */
    public String getUpdateKey() {
        return myPreferences.getString("updateKey", null);
    }
}
