package kit.core.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Something that starts and ends, as an animation does; its listeners hear of both, and of a
 * cancel, which ends it too.
 */
public class Lifecycle {
    public interface Listener {
        void onStart(Lifecycle lifecycle);

        void onCancel(Lifecycle lifecycle);

        void onEnd(Lifecycle lifecycle);
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    protected void dispatchStart() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStart(this);
        }
    }

    protected void dispatchCancel() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onCancel(this);
        }
    }

    protected void dispatchEnd() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onEnd(this);
        }
    }
}
