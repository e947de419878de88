package app.lib.thread;

import engine.core.system.thread.ThreadController;

/**
 * Runs the action once on the given thread after schedule(); further schedule() calls before it
 * runs are merged into that one run.
 */
public class DelayedAction {
    private final Runnable action;
    private final String name;
    private final ThreadController thread;
    private boolean scheduled;

    public DelayedAction(Runnable action, String name, ThreadController thread) {
        this.action = action;
        this.name = name;
        this.thread = thread;
    }

    public synchronized void schedule() {
        if (scheduled) return;
        scheduled = true;
        thread.post(() -> {
            synchronized (this) {
                scheduled = false;
            }
            action.run();
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
