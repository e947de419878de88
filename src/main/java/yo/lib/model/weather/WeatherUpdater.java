package yo.lib.model.weather;

import app.core.lib.time.Ticker;
import common.base.AppRuntime;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import lib.core.Logger;
import rs.lib.time.TimeUtil;
import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Reloads the weather of its request while it runs, on the main thread: at once, then when the
 * cached record is due for an update (or after the default delay when there is none).
 */
public class WeatherUpdater {
    private static final long MIN_DELAY_MS = 60000;

    public String name;
    /**
     * The loads are marked as background requests.
     */
    public boolean background;
    private volatile WeatherRequest myRequest;
    private boolean myIsRunning;
    private Ticker myTimer;
    private WeatherLoadTask myTask;

    private final SignalListener<Event> onTick = e -> load();

    public WeatherUpdater(Location location) {
    }

    /**
     * May be called on any thread; a running updater loads the new request.
     */
    public void setRequest(WeatherRequest request) {
        myRequest = request;
        if (myIsRunning) AppRuntime.getInstance().mainThread.post(this::load);
    }

    public void run(boolean value) {
        if (myIsRunning == value) return;
        myIsRunning = value;
        if (myTimer == null) {
            myTimer = new Ticker(MIN_DELAY_MS, 1);
            myTimer.getOnTick().add(onTick);
        }
        if (value) load();
        else myTimer.stop();
    }

    private void load() {
        if (myTask != null && myTask.isRunning()) myTask.cancel();
        myTimer.stop();
        WeatherRequest request = myRequest;
        if (!myIsRunning || request == null || YoServer.geti() == null) return;
        request.background = background;
        Logger.debug("WeatherUpdater", "%s: load %s", name, request);
        myTask = new WeatherLoadTask(request);
        myTask.setOnFinishCallback(e -> scheduleNext(request));
        myTask.start();
    }

    private void scheduleNext(WeatherRequest request) {
        if (!myIsRunning) return;
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(request, false);
        long next = record == null ? 0 : record.getNextUpdateTime();
        long delay = next == 0 ? WeatherManager.getUpdateDelaySec(-1) * 1000 : next - TimeUtil.now();
        myTimer.setDelay(Math.max(delay, MIN_DELAY_MS));
        myTimer.setRepeatCount(1);
        myTimer.start();
    }

    public void dispose() {
        run(false);
    }
}
