/*
 * Fetches the radar capabilities on a background executor and then hands the result to the
 * handler's thread. There it sets the result and dispatches onFinishSignal. It also holds static
 * counters that are shared across the radar code.
 */
package yo.radar.model.download;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import engine.core.system.event.Event;
import ui.event.Signal;
import yo.radar.foreca.web.ForecaWebClient;

/**
 * Loads the capabilities once on the executor; the result is set and onFinishSignal dispatched on
 * the handler's thread. Also holds the radar's debug counters.
 */
public class CapabilitiesRequest {
    /**
     * These are atomic because the download thread increments them while other threads may read
     * them.
     */
    public static AtomicInteger loadedTileCount = new AtomicInteger();
    public static AtomicInteger requestCount = new AtomicInteger();
    public Signal<Event> onFinishSignal = new Signal<>();
    private final ForecaWebClient webClient;
    private final Executor executor;
    private final Handler handler;
    private Object result;

    public CapabilitiesRequest(ForecaWebClient webClient, Executor executor, Handler handler) {
        this.webClient = webClient;
        this.executor = executor;
        this.handler = handler;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Each call starts one more fetch; a later result overwrites the earlier one.
     */
    public void start() {
        executor.execute(() -> {
            Object capabilities = webClient.getCapabilities();
            // Posting to the handler means the result is written and listeners run on the
            // handler's thread, so listeners can read getResult from the finish event.
            handler.post(() -> {
                result = capabilities;
                onFinishSignal.dispatch(new Event("finish"));
            });
        });
    }
}
