/*
 * Builds the "author" category. It first pushes cached landscape infos to the landscape module's
 * info updater, then gathers authored document items (only with scoped storage) and gallery
 * directory items. Every item is marked authored, removable and editable, and selected when it
 * matches the selection. loadItems does its work on the calling thread, but the id-to-item map it
 * builds is swapped in through the main handler, and getItem reads that map only on the main
 * thread. setSelectedLandscape must be called before loadItems.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.base.AppRuntime;
import lib.core.Flags;
import lib.core.Logger;
import common.base.collections.CollectionUtil;

import rs.lib.util.Assert;

import yo.host.Host;
import yo.host.model.LandscapeInfoUpdater;
import yo.host.ui.landscape.LandscapeCache;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.LandscapePathHelper;

public class UserLandscapeRepository {
    private LandscapePathHelper pathHelper;
    private FileLandscapeLoader fileLoader;
    private LandscapeSelection selectedLandscape;
    private final LandscapeCategoryLoader authorLoader;


    /**
     * Map with loaded items
     */
    private Map<String, LandscapeItem> items = new HashMap<>();
    private Context context;
    private Handler handler;

    public UserLandscapeRepository(Context context) {
        this.context = AppRuntime.getInstance().getContext();
        this.handler = AppRuntime.getInstance().getMainHandler();

        this.pathHelper = new LandscapePathHelper(context);
        this.fileLoader = new FileLandscapeLoader("author", context);
        this.authorLoader = new LandscapeCategoryLoader(context, "author");
    }

    /**
     * Info updates are posted to the main thread.
     *
     * @return a list of created view items from the landscape files
     */
    public List<LandscapeItem> loadItems() {
        long t = System.currentTimeMillis();

        LandscapeCache cache = new LandscapeCache();
        if (cache.isReady()) {
            // cache.load runs inside the log call, so it happens only when the cache is ready, and
            // its boolean result is only logged.
            Logger.log("UserLandscapeRepository", "loadInfoAndViewItems: finished ok=%b", cache.load(context));
            LandscapeInfoUpdater updater = Host.getInstance().getLandscapeModule().getInfoUpdater();
            Map<String, LandscapeInfo> infoCollection = cache.getItemMap();
            if (!infoCollection.isEmpty()) {
                // Info updates are posted to the main handler; an empty map posts nothing.
                handler.post(() -> {
                    updater.update(infoCollection);
                });
            }
        }

        // viewItems main
        List<LandscapeItem> viewItems = new ArrayList<>();

        // Without scoped storage, only items from the gallery directory appear.
        if (Flags.scopedStorage) {
            List<LandscapeItem> authoredItems = authorLoader.loadItems();
            viewItems.addAll(authoredItems);
        }

        // viewItems sky eraser
        File galleryDirectory = new File(pathHelper.getDirectory(1));
        viewItems.addAll(fileLoader.loadFromDirectory(galleryDirectory));

        // map items
        Map<String, LandscapeItem> itemMap = new HashMap<>();

        CollectionUtil.forEach(viewItems, new CollectionUtil.ItemCallback<LandscapeItem>() {
            @Override
            public void run() {
                this.item.authored = true;
                this.item.removable = true;
                this.item.editable = true;
                // A later item with a duplicate id replaces the earlier one in the map, while both
                // stay in the returned list.
                this.item.selected = this.item.id.equals(selectedLandscape.getLandscapeId());
                itemMap.put(this.item.id, this.item);
            }
        });

        // Until this runs on the main thread, getItem still returns items from the previous load.
        handler.post(() -> items = itemMap);

        Logger.log("UserLandscapeRepository","loadInfoAndViewItems: finished with %d items in %d ms",
                viewItems.size(), System.currentTimeMillis() - t);

        return viewItems;
    }

    public LandscapeItem getItem(String id) {
        Assert.assertMainThread();

        return items.get(id);
    }

    public void setSelectedLandscape(LandscapeSelection selectedLandscape) {
        this.selectedLandscape = selectedLandscape;
    }
}
