/*
 * Fetches the showcase JSON from the server script and publishes every state through one LiveData.
 * With no server it sets error at once; otherwise it sets loading, then success with the parsed
 * groups, or error if the download fails. readGroups turns each group into a LandscapeGroup whose
 * items take the group's id as their category.
 */
package yo.host.ui.landscape.repository;

import androidx.lifecycle.MutableLiveData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lib.core.json.JsonDownloadTask;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

/**
 * The showcase groups of the app's server (request=showcase): {"groups": [{"id", "title",
 * "landscapes": [{"id", "name"}]}]}, landscape ids short.
 */
public class ShowcaseRepository {
    private final MutableLiveData<LoadResult<List<LandscapeGroup>>> liveData = new MutableLiveData<>();

    public MutableLiveData<LoadResult<List<LandscapeGroup>>> getLiveData() {
        return liveData;
    }

    /**
     * The version goes into the query; for example, version 3 asks for
     * "?request=showcase&version=3" on the server script URL.
     */
    public void load(int version) {
        YoServer server = YoServer.geti();
        if (server == null) {
            liveData.setValue(LoadResult.error());
            return;
        }
        liveData.setValue(LoadResult.loading());
        JsonDownloadTask task = new JsonDownloadTask(server.getServerScriptUrl() + "?request=showcase&version=" + version);
        // Runs when the task finishes. Any download error gives an error result with no data, and
        // only a finished download is parsed here.
        task.getOnFinishSignal().add(e -> liveData.setValue(task.getError() != null ? LoadResult.error() : LoadResult.success(readGroups(task.getJson()))));
        task.start();
    }

    private static List<LandscapeGroup> readGroups(JSONObject json) {
        List<LandscapeGroup> groups = new ArrayList<>();
        // A missing or non-array "groups" gives null, and the loop condition turns that into an
        // empty list rather than an error.
        JSONArray array = json.optJSONArray("groups");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            LandscapeGroup group = new LandscapeGroup(node.optString("id"), node.optString("title"));
            JSONArray landscapes = node.optJSONArray("landscapes");
            for (int j = 0; landscapes != null && j < landscapes.length(); j++) {
                JSONObject landscape = landscapes.optJSONObject(j);
                // The short id becomes a full photo landscape URL, and the group's id becomes the
                // item's category.
                LandscapeItem item = new LandscapeItem(group.id, LandscapeServer.resolvePhotoLandscapeUrl(landscape.optString("id")));
                item.name = landscape.optString("name");
                item.thumbnailUrl = item.id + "/thumb.jpg";
                group.items.add(item);
            }
            groups.add(group);
        }
        return groups;
    }
}
