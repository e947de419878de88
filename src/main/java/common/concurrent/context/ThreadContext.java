package common.concurrent.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.gl.texture.TextureAtlas;

/**
 * What one thread's work shares: the UI atlas of the GL thread's stage.
 */
public class ThreadContext {
    private static final Map<Thread, ThreadContext> contexts = new ConcurrentHashMap<>();

    public TextureAtlas atlas;
    private final Thread thread;

    private ThreadContext(Thread thread) {
        this.thread = thread;
    }

    /**
     * The thread's context, made on first use.
     */
    public static ThreadContext forThread(Thread thread) {
        return contexts.computeIfAbsent(thread, ThreadContext::new);
    }

    public void dispose() {
        contexts.remove(thread);
        atlas = null;
    }
}
