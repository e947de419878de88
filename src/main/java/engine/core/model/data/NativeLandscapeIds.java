package engine.core.model.data;

/**
 * Ids of the landscapes that come with the app.
 */
public final class NativeLandscapeIds {
    public static final String[] ids = {"com.yowindow.village"};
}
