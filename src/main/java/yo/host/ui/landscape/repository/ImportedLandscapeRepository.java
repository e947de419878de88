/*
 * Builds the flat item list for the "recent" category. Items read from one path helper directory
 * through FileLandscapeLoader come first, followed by items from the "imported" document
 * collection, and then every item is marked removable. All work is synchronous on the calling
 * thread.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.List;

import lib.core.Logger;
import common.base.collections.CollectionUtil;

import yo.host.ui.landscape.LandscapeItem;
import yo.valdero.core.LandscapePathHelper;

public class ImportedLandscapeRepository {
    private final LandscapeCategoryLoader recentLoader;
    private LandscapePathHelper pathHelper;
    private FileLandscapeLoader fileLoader;

    public ImportedLandscapeRepository(Context context) {
        this.pathHelper = new LandscapePathHelper(context);
        this.fileLoader = new FileLandscapeLoader("recent", context);
        this.recentLoader = new LandscapeCategoryLoader(context, "recent");
    }

    public List<LandscapeItem> loadItems() {
        long t = System.currentTimeMillis();

        File recentDir = new File(pathHelper.getDirectory(4));
        List<LandscapeItem> viewItems = fileLoader.loadFromDirectory(recentDir);

        List<LandscapeItem> recent = recentLoader.loadItems();
        // Directory items keep their place ahead of the document items, which
        // LandscapeCategoryLoader returns newest first.
        viewItems.addAll(recent);

        CollectionUtil.forEach(viewItems, new CollectionUtil.ItemCallback<LandscapeItem>() {
            @Override
            public void run() {
                // Set after merging, so items from both sources end up removable whatever their
                // loader set.
                getItem().removable = true;
            }
        });

        Logger.log("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with %d items in %d ms",
                viewItems.size(), System.currentTimeMillis() - t);

        return viewItems;
    }
}
