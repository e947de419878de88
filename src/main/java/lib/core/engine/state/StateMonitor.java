package lib.core.engine.state;

import java.util.concurrent.atomic.AtomicReference;

import app.core.lib.ErrorReporter;

/**
 * The app's state for error reports: update() notes the memory in use as a breadcrumb, before
 * work that needs much of it.
 */
public class StateMonitor {
    public static final AtomicReference<StateMonitor> holder = new AtomicReference<>(new StateMonitor());

    public void update() {
        Runtime runtime = Runtime.getRuntime();
        ErrorReporter.log("StateMonitor", "memory used %d of %d KB", (runtime.totalMemory() - runtime.freeMemory()) / 1024, runtime.maxMemory() / 1024);
    }
}
