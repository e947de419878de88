/*
 * Keeps one monitor per application context. Its signal announces each started download as an
 * event carrying the URL, and callers reach it through Companion.getInstance().
 */
package lib.core.download;

import android.content.Context;

import common.base.AppRuntime;
import ui.event.Signal;

/**
 * Tells its listeners of every download the app starts; one per running application.
 */
public class DownloadMonitor {
    public static final Companion Companion = new Companion();
    private static DownloadMonitor instance;

    private final Signal<DownloadEvent> signal = new Signal<>();
    private final Context context;

    private DownloadMonitor(Context context) {
        this.context = context;
    }

    public Signal<DownloadEvent> getSignal() {
        return signal;
    }

    public static class DownloadEvent {
        private final String request;

        public DownloadEvent(String request) {
            this.request = request;
        }

        /**
         * The URL.
         */
        public String getRequest() {
            return request;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized so that concurrent callers share the one static instance.
         */
        public synchronized DownloadMonitor getInstance() {
            Context context = AppRuntime.getInstance().getContext();
            // When the runtime's context differs from the monitor's, a new monitor with a fresh
            // signal replaces it, and listeners on the old signal hear no further events.
            if (instance == null || instance.context != context) instance = new DownloadMonitor(context);
            return instance;
        }
    }
}
