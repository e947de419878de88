package yo.lib.model.server;

/**
 * The landscapes on the app's server.
 */
public final class LandscapeServer {
    private LandscapeServer() {
    }

    /**
     * The id of a photo landscape on the server: its URL.
     */
    public static String resolvePhotoLandscapeUrl(String shortId) {
        return YoServer.geti().getServerScriptUrl() + "?request=landscape&id=" + shortId;
    }
}
