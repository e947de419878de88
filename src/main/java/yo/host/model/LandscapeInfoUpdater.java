package yo.host.model;

import java.util.Map;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * On the main thread: puts the infos the collection doesn't know yet and tells its listeners.
 */
public class LandscapeInfoUpdater {
    public void update(Map<String, LandscapeInfo> infos) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        for (LandscapeInfo info : infos.values()) {
            if (collection.get(info.getId()) == null) collection.put(info);
        }
        collection.apply();
    }
}
