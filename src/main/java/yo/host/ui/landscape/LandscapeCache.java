/*
 * Reads the cache file into a map of LandscapeInfo keyed by id. isReady only checks that the file
 * exists. load parses the file and fills the map, and getItemMap returns that same map, not a
 * copy. Each entry's manifest object is written back to text and handed to
 * LandscapeManifest.readJson as a UTF-8 stream.
 */
package yo.host.ui.landscape;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import common.base.AppRuntime;
import lib.core.Logger;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;

/**
 * The saved infos of the user's landscapes: landscape/cache.json in the app's files, mapping a
 * landscape id to {"localPath", "manifest"}.
 */
public class LandscapeCache {
    /**
     * The path is fixed when the object is built, from the app runtime's context.
     */
    private final File file = new File(AppRuntime.getInstance().getContext().getFilesDir(), "landscape/cache.json");
    private final Map<String, LandscapeInfo> itemMap = new HashMap<>();

    public boolean isReady() {
        return file.exists();
    }

    public boolean load(Context context) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject node = json.getJSONObject(id);
                LandscapeInfo info = new LandscapeInfo(id);
                info.setLocalPath(node.optString("localPath", null));
                // The manifest reader takes a stream, so the parsed manifest object is turned back
                // into bytes.
                info.setManifest(LandscapeManifest.readJson(new ByteArrayInputStream(node.getJSONObject("manifest").toString().getBytes(StandardCharsets.UTF_8))));
                itemMap.put(id, info);
            }
            return true;
        } catch (IOException | JSONException e) {
            // A missing file also ends up here as an IOException, so load returns false instead of
            // throwing.
            Logger.warn("LandscapeCache", "load: " + e);
            return false;
        }
    }

    public Map<String, LandscapeInfo> getItemMap() {
        return itemMap;
    }
}
