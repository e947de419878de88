package yo.lib.gl.stage.landscape;

import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * What the app keeps about a landscape: so far whether the user was told about it. apply()
 * announces a change through onChange.
 */
public class LandscapeInfo {
    public final Signal<Event> onChange = new Signal<>();
    private final String myId;
    private boolean myIsNotified;
    private boolean myIsChanged;

    public LandscapeInfo(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public boolean isNotified() {
        return myIsNotified;
    }

    public void setNotified(boolean value) {
        if (myIsNotified == value) return;
        myIsNotified = value;
        myIsChanged = true;
    }

    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }
}
