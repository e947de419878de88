package yo.host;

import android.content.Context;
import android.content.SharedPreferences;
import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The app's remote config: the values the config service delivers, kept in the app's
 * "remoteConfig" preferences; without a value the default holds (no update).
 */
public class RemoteConfigController {
    private final SharedPreferences myPreferences;

    public RemoteConfigController(Context context) {
        myPreferences = context.getSharedPreferences("remoteConfig", Context.MODE_PRIVATE);
        myPreferences.registerOnSharedPreferenceChangeListener(onPreferenceChange);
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

    /**
     * Dispatched on the main thread when a value changes.
     */
    public final Signal<Event> onChange = new Signal<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChange =
        (preferences, key) -> onChange.dispatch(new Event(Event.Companion.getChange()));

    public boolean isWeatherAutoUpdateEnabled() {
        return myPreferences.getBoolean("weatherAutoUpdate", true);
    }
}
