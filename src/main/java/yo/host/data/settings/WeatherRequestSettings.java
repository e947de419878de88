package yo.host.data.settings;

import engine.core.system.event.Event;
import yo.lib.model.repository.Options;

/**
 * The morning rain reminder's settings: on or off (on by default) and the notification's theme.
 */
public final class WeatherRequestSettings {
    public static final int THEME_SYSTEM = 0;
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;
    private static final String KEY_ENABLED = "rainReminder";
    private static final String KEY_THEME = "rainReminderTheme";

    private WeatherRequestSettings() {
    }

    public static boolean isEnabled() {
        return AppSettings.preferences().getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(boolean value) {
        AppSettings.preferences().edit().putBoolean(KEY_ENABLED, value).apply();
        Options.getRead().onChange.dispatch(new Event(Event.Companion.getChange()));
    }

    /**
     * The notification theme, THEME_SYSTEM unless chosen.
     */
    public static int current() {
        return AppSettings.preferences().getInt(KEY_THEME, THEME_SYSTEM);
    }
}
