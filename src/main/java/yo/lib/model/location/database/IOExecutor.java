package yo.lib.model.location.database;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The one thread that disk and network work runs on, in the order it was handed in.
 */
public final class IOExecutor {
    private static final IOExecutor instance = new IOExecutor();

    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "io");
        thread.setDaemon(true);
        return thread;
    });

    private IOExecutor() {
    }

    public static IOExecutor geti() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
