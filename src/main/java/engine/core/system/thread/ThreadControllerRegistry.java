package engine.core.system.thread;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the ThreadController of the calling thread.
 */
public final class ThreadControllerRegistry {
    public static final ThreadControllerRegistry INSTANCE = new ThreadControllerRegistry();

    private final Map<Thread, ThreadController> controllers = new ConcurrentHashMap<>();

    private ThreadControllerRegistry() {
    }

    void register(Thread thread, ThreadController controller) {
        controllers.put(thread, controller);
    }

    /**
     * The controller registered for this thread; a thread with a Looper gets one on first use,
     * any other thread has none.
     */
    public ThreadController current() {
        ThreadController controller = controllers.get(Thread.currentThread());
        if (controller == null && Looper.myLooper() != null) {
            controller = new ThreadController(Looper.myLooper());
        }
        return controller;
    }
}
