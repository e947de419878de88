package engine.core.system.event;

import java.util.ArrayList;
import java.util.List;

import app.core.lib.Action;

/**
 * Base of every event that a Signal or an EventDispatcher carries. Actions queued on an event run
 * once all its listeners have been called (dispatchComplete()).
 */
public class Event {
    public static final Companion Companion = new Companion();

    /**
     * Set by a listener that takes the event over.
     */
    public boolean handled;

    private final String type;
    private Object target;
    private List<Action> actions;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public boolean isHandled() {
        return handled;
    }

    public void addAction(Action action) {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        actions.add(action);
    }

    /**
     * Runs the queued actions in the order they were added.
     */
    public void dispatchComplete() {
        if (actions == null) {
            return;
        }
        for (Action action : new ArrayList<>(actions)) {
            action.run();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public String getChange() {
            return "change";
        }
    }
}
