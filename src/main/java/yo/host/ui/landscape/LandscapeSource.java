package yo.host.ui.landscape;

import androidx.documentfile.provider.DocumentFile;

/**
 * The collections of landscape documents ("my", "imported") in the landscape storage.
 */
public class LandscapeSource {
    private final LandscapeStorage storage;

    public LandscapeSource(LandscapeStorage storage) {
        this.storage = storage;
    }

    public boolean isReady() {
        return storage.hasAccess();
    }

    public DocumentFile getCollection(String key) {
        return storage.findOrCreateDir(key);
    }
}
