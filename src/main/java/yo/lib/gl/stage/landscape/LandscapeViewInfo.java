/*
 * Pairs one view's manifest with the landscape info it belongs to, so code holding a single view
 * can still reach the whole landscape's manifest, as PhotoLandscapeView does to tell whether it is
 * the default view.
 */
package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape (day, night) with its manifest.
 */
public class LandscapeViewInfo {
    public static final String ID_NIGHT = "night";

    private final LandscapeInfo myLandscapeInfo;
    private final LandscapeViewManifest myManifest;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo, LandscapeViewManifest manifest) {
        myLandscapeInfo = landscapeInfo;
        myManifest = manifest;
    }

    public LandscapeInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public LandscapeViewManifest getManifest() {
        return myManifest;
    }
}
