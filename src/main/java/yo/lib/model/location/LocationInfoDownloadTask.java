/*
 * Fetches a location from the URL that the request builds and reads its "location" object. It then
 * makes sure the shared collection holds one info for that id. A reply without that object ends
 * the task with a load error.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import core.lib.i18n.Localizer;
import core.lib.json.JsonUtil;
import lib.core.TaskError;
import lib.core.json.JsonDownloadTask;

/**
 * Downloads the server's info of a location and adds it to LocationInfoCollection, unless the
 * location is known there already; getInfo() gives the collection's info.
 */
public class LocationInfoDownloadTask extends JsonDownloadTask {
    private LocationInfo myInfo;

    public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager manager) {
        super(request.createUrl());
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    @Override
    protected void doJsonComplete(Object data) {
        // A reply that is not a JSON object is treated like a missing location.
        JSONObject json = data instanceof JSONObject ? JsonUtil.getObject((JSONObject) data, "location") : null;
        if (json == null) {
            TaskError error = new TaskError("loadError", Localizer.localize("Update error"));
            error.setDetails("location missing, url=" + myUrl);
            errorFinish(error);
            return;
        }
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        serverInfo.readJson(json);
        LocationInfoCollection collection = LocationInfoCollection.geti();
        // A known info is kept and returned as it is, so one instance per id stays shared, and the
        // freshly read server info is then not used.
        myInfo = collection.get(serverInfo.getId());
        if (myInfo == null) {
            myInfo = new LocationInfo(serverInfo);
            collection.put(myInfo);
        }
        done();
    }
}
