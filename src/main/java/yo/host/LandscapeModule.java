package yo.host;

import yo.host.model.LandscapeInfoUpdater;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * The host's landscapes: the source of the user's landscape documents and the info updater.
 */
public class LandscapeModule {
    private final LandscapeSource landscapeSource;
    private final LandscapeInfoUpdater infoUpdater = new LandscapeInfoUpdater();

    public LandscapeModule(LandscapeStorage storage) {
        landscapeSource = new LandscapeSource(storage);
    }

    public LandscapeSource getLandscapeSource() {
        return landscapeSource;
    }

    public LandscapeInfoUpdater getInfoUpdater() {
        return infoUpdater;
    }

    /**
     * The id when the landscape is known, else null.
     */
    public String resolveLandscapeId(String id) {
        return id != null && LandscapeInfoCollection.geti().get(id) != null ? id : null;
    }
}
