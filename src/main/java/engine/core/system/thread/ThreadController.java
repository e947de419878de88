package engine.core.system.thread;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import lib.core.engine.Debug;

/**
 * Runs work on one thread, through that thread's Looper.
 */
public class ThreadController {
    private final Handler handler;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
        ThreadControllerRegistry.INSTANCE.register(looper.getThread(), this);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void post(Function0<Unit> function) {
        handler.post(function::invoke);
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isCurrent() {
        return handler.getLooper().isCurrentThread();
    }

    /**
     * Throws when called off this controller's thread.
     */
    public void checkThread() {
        if (!isCurrent()) {
            throw new IllegalStateException("Wrong thread " + Thread.currentThread().getName() + ", expected " + handler.getLooper().getThread().getName());
        }
    }

    /**
     * Debug hook: checks the thread when Debug.strict is on.
     */
    public void runHook() {
        if (Debug.strict) {
            checkThread();
        }
    }
}
