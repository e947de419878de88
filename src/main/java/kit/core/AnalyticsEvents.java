package kit.core;

/**
 * Names of the analytics events the app logs.
 */
public final class AnalyticsEvents {
    /**
     * A user action on a screen; its "name" parameter tells which.
     */
    public static final String UI_ACTION = "ui_action";
}
