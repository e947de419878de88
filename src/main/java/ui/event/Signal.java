package ui.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import engine.core.system.thread.ThreadController;
import engine.core.system.thread.ThreadControllerRegistry;
import lib.core.Logger;

/**
 * Multicasts the dispatched values to all subscribers. The values are typed
 * through the generic type parameter.
 */
public final class Signal<T> {
    private boolean dispatching = false;

    private ArrayList<SignalListener<T>> listeners = new ArrayList<>();
    // listeners that are removed after their next call
    private Set<SignalListener<T>> onceListeners;
    /**
     * Removals requested while dispatching, applied and cleared when the dispatch ends.
     */
    private Set<SignalListener<T>> pendingRemovals;
    private boolean debug = false;

    /**
     * Adds a listener that is removed after it has received one dispatch.
     * @param listener SignalListener<T>
     */
    public final void addOnce(SignalListener<T> listener) {
        if(listener != null) {
            addListener(listener, true);
        }
    }

    /**
     * A listener that is queued for removal still counts as present.
     */
    public final boolean hasListener(SignalListener<T> listener) {
        return listeners.contains(listener);
    }

    /**
     * Removes the listener. While a dispatch is in progress the removal
     * is deferred until the dispatch ends.
     * @param listener SignalListener<T>
     */
    public final void remove(SignalListener<T> listener) {
        runDebugHook();

        synchronized (this) {
            // A removed listener loses its one-shot mark, so adding it again keeps it subscribed.
            if (onceListeners != null) {
                onceListeners.remove(listener);
            }
            // Mid-dispatch the removal is queued until the dispatch ends, and the loop skips
            // queued listeners.
            if (dispatching) {

                if (pendingRemovals == null) {
                    pendingRemovals = new HashSet<>();
                }
                pendingRemovals.add(listener);
            } else {
                listeners.remove(listener);
            }
        }
    }

    private void runDebugHook() {
        if (debug) {
            ThreadController threadController = ThreadControllerRegistry.INSTANCE.current();
            if(threadController != null) {
                threadController.runHook();
            }
        }
    }

    /**
     * Dispatches the signal. The listeners are invoked in order they were added.
     * Listeners added while dispatching are not called until the next dispatch.
     * @param datum T
     */
    public final void dispatch(T datum) {
        runDebugHook();

        boolean isEvent = datum instanceof Event;

        final ArrayList<SignalListener<T>> snapshot;
        synchronized (this) {
            if (listeners == null) {
                return;
            }
            dispatching = true;
            snapshot = new ArrayList<>(listeners);
        }

        // The loop runs over a copy taken under the lock, so listeners appended during this
        // dispatch are not called until the next one, and removals or a clear() (on any thread)
        // shift nothing; listeners removed or cleared meanwhile are skipped.
        final int size = snapshot.size();
        for (int i = 0; i < size; i++) {
            final SignalListener<T> listener = snapshot.get(i);

            synchronized (this) {
                if(
                    (pendingRemovals != null) &&
                    pendingRemovals.contains(listener) ||
                    !listeners.contains(listener)
                ) {
                    continue;
                }
            }

            listener.onEvent(datum);

            synchronized (this) {
                // A one-shot listener is called once and then queued for removal at the end.
                if (
                    onceListeners != null &&
                    onceListeners.remove(listener)
                ) {
                    if (pendingRemovals == null) {
                        pendingRemovals = new HashSet<>();
                    }
                    pendingRemovals.add(listener);
                }
            }
        }

        // Runs only after every listener has been called.
        if (isEvent) {
            ((Event) datum).dispatchComplete();
        }

        runDebugHook();

        synchronized (this) {
            dispatching = false;
            if (
                (pendingRemovals != null) &&
                (pendingRemovals.size() != 0)
            ) {
                for (SignalListener<T> listener: pendingRemovals) {
                    listeners.remove(listener);
                }
                pendingRemovals.clear();
            }
        }
    }

    public final boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Dispatches null.
     */
    public final void dispatchNull() {
        dispatch(null);
    }

    /**
     * Clears the list of listeners.
     */
    public final void clear() {
        runDebugHook();

        synchronized (this) {
            if (listeners != null) {
                listeners.clear();
            }
            // Pending removals are left as they are.
            if (onceListeners != null) {
                onceListeners.clear();
            }
        }
    }

    /**
     * Adds the listener. If it is already added, a pending removal of it
     * is cancelled instead.
     * @param listener SignalListener<T>
     */
    public final void add(SignalListener<T> listener) {
        addListener(listener, false);
    }

    private void addListener(SignalListener<T> listener, boolean once) {
        runDebugHook();

        synchronized (this) {
            // The one-shot mark is recorded before the duplicate check, so addOnce on an
            // existing listener makes it one-shot.
            if(once) {
                if (onceListeners == null) {
                    onceListeners = new HashSet<>();
                }

                onceListeners.add(listener);
            }

            // Re-adding a listener that is queued for removal only cancels the removal and keeps
            // its place in the order.
            if(listeners != null && listeners.contains(listener)) {
                if (
                    pendingRemovals != null &&
                    pendingRemovals.contains(listener)
                ) {
                    pendingRemovals.remove(listener);
                    return;
                }

                Logger.warn("Signal.add(), listener is already added");
                Logger.trace();
                return;
            }
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            listeners.add(listener);
        }
    }

}
