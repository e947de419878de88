package app.screen;

import engine.core.system.event.Event;
import ui.event.Signal;

/**
 * Whether something (the app menu) is open over the main screen. Set on the main thread, where
 * onChange fires.
 */
public class OverlayState {
    public final Signal<Event> onChange = new Signal<>();
    private volatile boolean myIsOpen;

    public boolean isOpen() {
        return myIsOpen;
    }

    public void setOpen(boolean value) {
        if (myIsOpen == value) return;
        myIsOpen = value;
        onChange.dispatch(new Event(Event.Companion.getChange()));
    }
}
