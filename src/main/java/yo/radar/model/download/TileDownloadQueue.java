package yo.radar.model.download;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import yo.radar.tile.download.TileDownloadResult;

/**
 * Runs the queued downloads one after another on the radar thread while enabled, and hands each
 * finished one to the OnFinished callback. cancelAll drops the waiting ones and the result of the
 * running one.
 */
public class TileDownloadQueue {
    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "radar");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<TileDownloadResult> waiting = new ArrayDeque<>();
    private TileDownloadResult running;
    private boolean enabled;
    private OnFinished onFinished;

    public interface OnFinished {
        void onFinished(TileDownloadResult request);
    }

    public Executor getExecutor() {
        return executor;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        next();
    }

    public void setOnFinished(OnFinished onFinished) {
        this.onFinished = onFinished;
    }

    public synchronized void add(TileDownloadResult request) {
        waiting.add(request);
        next();
    }

    public synchronized void cancelAll() {
        waiting.clear();
        running = null;
    }

    private synchronized void next() {
        if (!enabled || running != null || waiting.isEmpty()) {
            return;
        }
        TileDownloadResult request = waiting.remove();
        running = request;
        request.onFinish.add(e -> finished(request));
        CapabilitiesRequest.requestCount.incrementAndGet();
        request.execute();
    }

    // Called outside the lock, which the callback's receivers would otherwise wait on.
    private void finished(TileDownloadResult request) {
        synchronized (this) {
            if (running != request) {
                return;
            }
            running = null;
        }
        onFinished.onFinished(request);
        next();
    }
}
