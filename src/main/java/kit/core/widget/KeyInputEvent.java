package kit.core.widget;

import android.view.KeyEvent;

import engine.core.system.event.Event;

/**
 * A key event on the stage; a handler that consumes it sets handled.
 */
public class KeyInputEvent extends Event {
    private final KeyEvent keyEvent;

    public KeyInputEvent(KeyEvent keyEvent, long timestamp) {
        super("key");
        this.keyEvent = keyEvent;
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }
}
