package lib.core.download;

import ui.event.Signal;

/**
 * Tells its listeners of every download the app starts.
 */
public class DownloadMonitor {
    public static final Companion Companion = new Companion();
    private static final DownloadMonitor instance = new DownloadMonitor();

    private final Signal<DownloadEvent> signal = new Signal<>();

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

        public DownloadMonitor getInstance() {
            return instance;
        }
    }
}
