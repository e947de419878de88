package yo.lib.gl.stage.landscape;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import common.base.AppRuntime;
import engine.core.model.data.NativeLandscapeIds;
import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The landscape infos by id. The native landscapes are there from the start, each with the
 * manifest in assets/landscape/<last part of its id>/landscape.ywlj.
 */
public class LandscapeInfoCollection {
    private static LandscapeInfoCollection ourInstance;

    public final Signal<Event> onChange = new Signal<>();
    private final Map<String, LandscapeInfo> myInfos = new HashMap<>();
    private boolean myIsChanged;

    public static synchronized LandscapeInfoCollection geti() {
        if (ourInstance == null) {
            ourInstance = new LandscapeInfoCollection();
        }
        return ourInstance;
    }

    private LandscapeInfoCollection() {
        for (String id : NativeLandscapeIds.ids) {
            LandscapeInfo info = new LandscapeInfo(id);
            String path = "landscape/" + id.substring(id.lastIndexOf('.') + 1) + "/landscape.ywlj";
            try (InputStream in = AppRuntime.getInstance().getContext().getAssets().open(path)) {
                info.setManifest(LandscapeManifest.readJson(in));
            } catch (IOException e) {
                throw new IllegalStateException(path, e);
            }
            myInfos.put(id, info);
        }
    }

    public LandscapeInfo get(String id) {
        return myInfos.get(id);
    }

    public void put(LandscapeInfo info) {
        myInfos.put(info.getId(), info);
        myIsChanged = true;
    }

    void invalidate() {
        myIsChanged = true;
    }

    /**
     * Tells the listeners once of the infos put or applied since the last call.
     */
    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(null);
    }
}
