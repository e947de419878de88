/*
 * Reads landscape documents from one collection of the host's LandscapeSource and returns them as
 * view items, newest first, also registering their infos in the shared LandscapeInfoCollection.
 * The type given to the constructor picks the collection key and the item flags through configure.
 * loadItems returns an empty list when the source is not ready or has no such collection.
 * Otherwise it parses each document, builds items keyed by the document URI, sorts them by
 * last-modified time and finally hands the parsed infos to addToCollection.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import common.base.AppRuntime;

import engine.io.loader.DocumentInfoLoader;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSource;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapePathHelper;
import yo.valdero.core.file.LandscapeFileReader;

/**
 * Loads landscape items from a given category
 */
public class LandscapeCategoryLoader {
    private final Context context;
    private String type;
    private String sourceKey;

    private boolean allowEdit;
    private boolean showAuthored;

    public LandscapeCategoryLoader(Context context, String type) {
        this.context = context;
        this.type = type;
        configure();
    }

    /**
     * "author" reads the "my" collection with the edit and authored flags on; "recent" reads
     * "imported" with both flags left false.
     */
    private void configure() {
        if (type.equals("author")) {
            showAuthored = true;
            sourceKey = "my";
            allowEdit = true;
        } else if(type.equals("recent")) {
            sourceKey = "imported";
        } else {
            // Thrown from the constructor, so no loader exists for a type other than these two.
            throw new Error("NOT supported " + type);
        }
    }

    public List<LandscapeItem> loadItems() {
        List<LandscapeItem> items = new ArrayList<>();
        List<LandscapeInfo> infoList = new ArrayList<>();

        LandscapeSource source = Host.getInstance().getLandscapeModule().getLandscapeSource();
        if (!source.isReady()) {
            return items;
        }

        DocumentFile category = source.getCollection(sourceKey);
        if (category == null) {
            return items;
        }

        DocumentFile[] files = category.listFiles();
        DocumentInfoLoader infoLoader = new DocumentInfoLoader();
        LandscapeFileReader reader = new LandscapeFileReader(context);
        LandscapePathHelper pathHelper = new LandscapePathHelper(context);

        List<SortableLandscapeItem> sortableItems = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            DocumentFile file = files[i];
            // A document the info loader cannot read gives null and adds neither an item nor an
            // info.
            LandscapeInfo info = infoLoader.load(reader, file.getUri());
            if (info != null) {
                infoList.add(info);
                Uri uri = file.getUri();
                // The item id is the document URI string, not the info id, so lookups for these
                // items by id need the URI.
                LandscapeItem item = new LandscapeItem(type, uri.toString());
                item.info = info;
                item.thumbnailUrl = "file://" + pathHelper.getThumbnailFile(info).getAbsolutePath();
                // strip extension .yla if present
                item.name = file.getName();

                // For example "Forest.yla" becomes "Forest". The match is case-sensitive, so
                // "Forest.YLA" keeps its suffix.
                if (item.name.endsWith(".yla")) {
                    item.name = item.name.substring(0, item.name.length() - 4);
                }

                item.editable = allowEdit;
                item.authored = showAuthored;
                item.removable = true;

                sortableItems.add(new SortableLandscapeItem(item, file.lastModified()));
            }
        }

        Collections.sort(sortableItems, (o1, o2) -> {
            long time1 = o1.time;
            long time2 = o2.time;
            // Reverse order by lastModified: a file with time 200 sorts before one with time 100.
            // Equal times keep their listing order, because Collections.sort is stable.
            return time1 < time2 ? 1 : time1 == time2 ? 0 : -1;
        });

        for (int i = 0; i < sortableItems.size(); i++) {
            items.add(sortableItems.get(i).item);
        }

        // Runs after the items are built. Off the main thread, the infos reach the collection only
        // when the posted action runs.
        addToCollection(infoList);

        return items;
    }

    /**
     * Add newly discovered landscape infos to the collection.
     *
     * @param infoList - list of new infos
     */
    public void addToCollection(List<LandscapeInfo> infoList) {
        Runnable action = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();

            for (int i = 0, len = infoList.size(); i < len; i++) {
                LandscapeInfo newInfo = infoList.get(i);
                String id = newInfo.getId();
                LandscapeInfo oldInfo = collection.get(id);
                // An existing entry for the id wins; the newly parsed info is dropped.
                if (oldInfo != null) {
                    // TODO update info in collection ?
                    continue;
                }

                collection.put(newInfo);
            }
        };

        AppRuntime runtime = AppRuntime.getInstance();
        if (runtime.isMainThread()) {
            action.run();
        } else {
            runtime.getMainHandler().post(action);
        }
    }

    /**
     * Pairs an item with its document's lastModified time so the list can be sorted before the
     * time is discarded.
     */
    private class SortableLandscapeItem {
        LandscapeItem item;
        long time;

        public SortableLandscapeItem(LandscapeItem item, long time) {
            this.item = item;
            this.time = time;
        }
    }
}
