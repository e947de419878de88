/*
 * Builds the query URL for a locationInfo request on the app's server. It sends coordinates when a
 * position was given, or the location id otherwise. It then appends every shared server parameter,
 * the optional client item and the JSON output flag.
 */
package yo.lib.model.location;

import kit.core.geo.EarthPosition;
import yo.lib.model.server.YoServer;

/**
 * Asks the server about a location: by id, "auto" (the location of the device's IP address) or by
 * position.
 */
public class ServerLocationInfoRequest {
    public String clientItem;
    private final String myLocationId;
    private final EarthPosition myPosition;

    public ServerLocationInfoRequest(String locationId) {
        myLocationId = locationId;
        myPosition = null;
    }

    public ServerLocationInfoRequest(EarthPosition position) {
        myLocationId = null;
        myPosition = position;
    }

    String createUrl() {
        YoServer server = YoServer.geti();
        String url = server.getServerScriptUrl() + "?request=locationInfo";
        // Each constructor leaves the other field null. So a position request never sends an id,
        // and an id request never sends coordinates.
        if (myPosition != null) {
            url += "&lat=" + LocationManager.formatEarthCoordinate(myPosition.getLatitude())
                + "&lon=" + LocationManager.formatEarthCoordinate(myPosition.getLongitude());
        } else {
            url += "&location=" + myLocationId;
        }
        for (String key : server.getParams().keys()) {
            url += "&" + key + "=" + server.getParams().get(key);
        }
        if (clientItem != null) url += "&citem=" + clientItem;
        return url + "&output=json";
    }
}
