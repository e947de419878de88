/*
 * Turns landscape infos read from a directory into view items under one source label, and
 * registers those infos in the shared LandscapeInfoCollection. loadFromDirectory reads the infos
 * with DirectoryInfoLoader and passes the same list to addToCollection, then to toViewItems. Off
 * the main thread, the collection update is posted to run later, so the returned items can exist
 * before their infos are registered.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import common.base.AppRuntime;

import engine.io.loader.DirectoryInfoLoader;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapePathHelper;

public class FileLandscapeLoader {
    private LandscapePathHelper pathHelper;
    private final String source;

    public FileLandscapeLoader(String source, Context context) {
        this.source = source;
        this.pathHelper = new LandscapePathHelper(context);
    }

    public List<LandscapeItem> toViewItems(List<LandscapeInfo> infoList) {
        List<LandscapeItem> items = new ArrayList<>(infoList.size() + 1);

        for (int i = 0; i < infoList.size(); i++) {
            LandscapeInfo info = infoList.get(i);
            LandscapeItem item = new LandscapeItem(source, info.getId());
            item.info = info;
            item.thumbnailUrl = "file://" + pathHelper.getThumbnailFile(info).getAbsolutePath();
            item.name = info.getManifest().getName();
            items.add(item);
        }

        return items;
    }

    /**
     * Add new info to the collection.
     */
    public void addToCollection(List<LandscapeInfo> infoList) {
        // An id already in the collection is skipped, so the first registered info stays and a
        // later one with the same id never replaces it.
        Runnable action = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();

            for (int i = 0, len = infoList.size(); i < len; i++) {
                LandscapeInfo newInfo = infoList.get(i);
                String id = newInfo.getId();
                LandscapeInfo oldInfo = collection.get(id);
                if (oldInfo != null) {
                    // TODO update info in collection ?
                    continue;
                }

                collection.put(newInfo);
            }
        };

        AppRuntime runtime = AppRuntime.getInstance();
        // The collection is changed only on the main thread: there the update runs at once,
        // otherwise it is queued on the main handler.
        if (runtime.isMainThread()) {
            action.run();
        } else {
            runtime.getMainHandler().post(action);
        }
    }

    public List<LandscapeItem> loadFromDirectory(File directory) {
        List<LandscapeInfo> infoList = new DirectoryInfoLoader().load(directory);
        addToCollection(infoList);
        return toViewItems(infoList);
    }
}
