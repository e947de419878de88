package yo.host.options;

import yo.host.data.settings.AppSettings;

/**
 * Rules over the app's settings.
 */
public final class HostUtils {
    /**
     * The menu button may show a badge: notifications and badges are on.
     */
    public static boolean isMenuBadgeEnabled() {
        return AppSettings.isNotificationsEnabled() && AppSettings.isBadgeEnabled();
    }
}
