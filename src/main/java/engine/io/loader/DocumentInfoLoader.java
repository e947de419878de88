package engine.io.loader;

import android.net.Uri;

import java.io.IOException;

import lib.core.Logger;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.file.LandscapeFileReader;

/**
 * The info of a landscape file: its id is the file's Uri, its manifest read from the file.
 */
public class DocumentInfoLoader {
    /**
     * Null when the file can't be read as a landscape.
     */
    public LandscapeInfo load(LandscapeFileReader reader, Uri uri) {
        try {
            LandscapeInfo info = new LandscapeInfo(uri.toString());
            info.setManifest(reader.readManifest(uri));
            return info;
        } catch (IOException | RuntimeException e) {
            Logger.warn("DocumentInfoLoader", "load: " + uri + ", " + e);
            return null;
        }
    }
}
