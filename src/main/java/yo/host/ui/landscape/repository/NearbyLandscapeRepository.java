/*
 * Builds one "near" item for each landscape in the location's server info, turning each short id
 * into a photo landscape URL with a thumbnail under it. An unset or unknown location, or no
 * server, gives an empty list.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.List;

import yo.host.ui.landscape.LandscapeItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;

/**
 * The photo landscapes the server offers for the location, as its location info lists them.
 */
public class NearbyLandscapeRepository {
    private String location;

    public void setLocation(String location) {
        this.location = location;
    }

    public List<LandscapeItem> getItems() {
        List<LandscapeItem> items = new ArrayList<>();
        // A null location skips the lookup, so the collection is never asked for null.
        LocationInfo info = location == null ? null : LocationInfoCollection.geti().get(location);
        if (info == null || YoServer.geti() == null) return items;
        for (ServerLocationInfo.LandscapeItem landscape : info.getServerInfo().getLandscapeItems()) {
            LandscapeItem item = new LandscapeItem("near", LandscapeServer.resolvePhotoLandscapeUrl(landscape.shortId));
            item.name = landscape.shortId;
            // The thumbnail is thumb.jpg under the item's id.
            item.thumbnailUrl = item.id + "/thumb.jpg";
            items.add(item);
        }
        return items;
    }
}
