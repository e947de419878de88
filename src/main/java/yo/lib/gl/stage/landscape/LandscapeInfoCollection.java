package yo.lib.gl.stage.landscape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * The known landscapes by id; apply() announces that some of them changed.
 */
public class LandscapeInfoCollection {
    private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();

    public final Signal<Event> onChange = new Signal<>();
    private final Map<String, LandscapeInfo> infos = new ConcurrentHashMap<>();

    public static LandscapeInfoCollection geti() {
        return instance;
    }

    /**
     * Null for an unknown id.
     */
    public LandscapeInfo get(String id) {
        return infos.get(id);
    }

    public void put(LandscapeInfo info) {
        infos.put(info.getId(), info);
    }

    public void apply() {
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }
}
