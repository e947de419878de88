/*
 * Builds the three notification colours for a theme from WeatherRequestSettings: light and dark
 * each set all three values.
 */
package yo.host.data.settings.colors;

import yo.host.data.settings.WeatherRequestSettings;

/**
 * The colours of a notification theme; null keeps the layout's own.
 */
public class NotificationColors {
    public Integer background;
    public Integer top;
    public Integer bottom;

    /**
     * For THEME_SYSTEM or any unrecognised value, all three fields stay null.
     */
    public static NotificationColors from(int theme) {
        NotificationColors colors = new NotificationColors();
        if (theme == WeatherRequestSettings.THEME_LIGHT) {
            colors.background = 0xFFFFFFFF;
            colors.top = 0xFF202124;
            colors.bottom = 0xFF5F6368;
        } else if (theme == WeatherRequestSettings.THEME_DARK) {
            colors.background = 0xFF202124;
            colors.top = 0xFFFFFFFF;
            colors.bottom = 0xFFBDC1C6;
        }
        return colors;
    }
}
