/*
 * Builds the "native" category: an optional "Default" item for the selected landscape, followed by
 * one item per id in NativeLandscapeIds, each described from the shared LandscapeInfoCollection.
 * updateFrom copies the selection fields that loadItems reads, so the selection must be applied
 * first for the default item to appear. getThumbnailUrl picks a bundled asset, a web URL or a
 * local file as the thumbnail.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.core.Logger;
import core.lib.i18n.Localizer;

import engine.core.model.data.NativeLandscapeIds;

import rs.lib.util.Assert;

import yo.host.Host;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeSelection;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapePathHelper;

/**
 * Loads landscapes in the native category
 */
public class NativeLandscapeRepository {
    private LandscapePathHelper pathHelper;
    private boolean useSelected;
    private String selectedId;
    private String selectedName;

    public NativeLandscapeRepository(Context context) {
        this.pathHelper = new LandscapePathHelper(context);
    }

    /**
     * Copies the fields, so later changes to the selection object are seen only after another
     * call.
     */
    public void updateFrom(LandscapeSelection selection) {
        this.useSelected = selection.selected;
        this.selectedId = selection.selectedId;
        this.selectedName = selection.selectedName;
    }

    /**
     * @return a list of created view items from the native landscape images
     */
    public List<LandscapeItem> loadItems() {
        Logger.log("NativeLandscapeRepository", "loadItems: started");

        long t = System.currentTimeMillis();

        List<String> nativeIds = Arrays.asList(NativeLandscapeIds.ids);

        // viewItems
        List<LandscapeItem> viewItems = new ArrayList<>(nativeIds.size() + 1);

        // The default item needs both the selection flag and a selected name. The selected id is
        // resolved by the landscape module, and a hard-coded id is used when it resolves to null.
        if (selectedName != null && useSelected) {
            String landscapeId = Host.getInstance().getLandscapeModule().resolveLandscapeId(selectedId);
            if (landscapeId == null) {
                // fall back to the village landscape
                landscapeId = "com.yowindow.village";
            }

            Assert.checkNotNull(landscapeId, "landscapeId can NOT be null");

            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);

            // For example, an info whose manifest name is "Seaside" gives "Default (Seaside)"
            // after localizing both parts; a missing info or manifest gives just "Default".
            String name = info != null && info.getManifest() != null
                    ? Localizer.localize("Default") + " (" + Localizer.localize(info.getManifest().getName()) + ")"
                    : Localizer.localize("Default");

            // selected default item
            LandscapeItem item = new LandscapeItem("native", landscapeId);
            item.info = info;
            item.name = name;
            item.isDefault = true;

            // Without an info, the default item has no thumbnail URL.
            if (info != null) {
                item.thumbnailUrl = getThumbnailUrl(info);
            }

            viewItems.add(item);
        }

        if (nativeIds != null) {
            for (String landscapeId : nativeIds) {
                // Every native id must already be in the collection, because its info and manifest
                // are read without a check.
                LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
                String name = Localizer.localize(info.getManifest().getName());

                LandscapeItem item = new LandscapeItem("native", info.getId());
                item.info = info;
                item.name = name;
                item.thumbnailUrl = getThumbnailUrl(info);
                viewItems.add(item);
            }
        }

        Logger.log("NativeLandscapeRepository","loadItems: finished in %d ms",
                System.currentTimeMillis() - t);

        return viewItems;
    }


    /**
     * Get thumbnail bitmap URL based on landscape id
     */
    private String getThumbnailUrl(LandscapeInfo info) {
        // Native ids use asset thumbnails. Any other id maps to a local file named after its last
        // URI segment plus ".thumb_new2" in path helper directory 3; for example, an id ending in
        // "/pic" gives ".../pic.thumb_new2". Ids starting with "http" instead use id +
        // "/thumb.jpg".
        String id = info.getId();

        // native landscapes use bundled asset thumbnails
        if (LandscapeInfo.isNative(id)) {
            return getAssetThumbnailUrl(id);
        } else {
            // thumbnail in the sky-eraser folder
            String folderPath = pathHelper.getDirectory(3);
            String filename = Uri.parse(id).getLastPathSegment();

            String thumbnail = "file://" + new File(folderPath + File.separator + filename + ".thumb_new2").getAbsolutePath();
            if (id.startsWith("http") || id.startsWith("https")) {
                thumbnail = id + "/thumb.jpg";
            }

            return thumbnail;
        }
    }

    private static String getAssetThumbnailUrl(String id) {
        // Uses the text after the last dot: "com.example.forest" gives
        // ".../landscape/thumb/forest.jpg". An id without a dot uses the whole id, because
        // lastIndexOf returns -1.
        String lastSegment = id.substring(id.lastIndexOf(".") + 1, id.length());
        return "file:///android_asset/landscape/thumb/" + lastSegment + ".jpg";
    }
}
