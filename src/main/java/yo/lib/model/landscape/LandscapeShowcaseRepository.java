package yo.lib.model.landscape;

/**
 * The landscape showcase of the app's server.
 */
public final class LandscapeShowcaseRepository {
    /**
     * The organizer shows the showcase groups.
     */
    public static boolean sIsEnabled = true;

    private LandscapeShowcaseRepository() {
    }
}
