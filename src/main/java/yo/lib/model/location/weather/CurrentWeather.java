/*
 * Keeps one Location's current weather in step with the shared weather cache. Cache and provider
 * signals may arrive on any thread, so both listeners re-post to the location's thread. There,
 * update() builds a "current" request and asks the cache on the main thread. The answer is posted
 * back to the location's thread, where weather is replaced and onChange fires. The WeatherUpdater
 * reloads the same request on the main thread while auto-update is on. dispose() is needed to
 * detach both global listeners.
 */
package yo.lib.model.location.weather;

import common.base.AppRuntime;
import engine.core.system.event.Event;
import engine.core.system.thread.ThreadController;
import kit.core.display.event.SignalListener;
import rs.lib.util.ObjectUtil;
import ui.event.DataEvent;
import ui.event.Signal;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The current weather of a Location, read from the weather cache (on the main thread, as the cache
 * wants) whenever the cache changes for it; onChange fires after each read on the location's thread.
 */
public final class CurrentWeather {
    public MomentWeather weather = new MomentWeather();
    public final Signal<Event> onChange = new Signal<>();
    private final Location myLocation;
    private final ThreadController myThreadController;
    private final WeatherUpdater myAutoUpdater;
    private String myProviderId;
    private boolean myIsAutoUpdate;
    private boolean myIsDisposed;

    private final SignalListener<Event> onWeatherChange = new SignalListener<Event>() {
        @Override
        public void onEvent(Event event) {
            WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent) event;
            // The request id is filtered here. The location id is compared only after the post, on
            // the location's thread, where getResolvedId() is read.
            if (!"current".equals(e.requestId)) return;
            myThreadController.post(() -> {
                // myIsDisposed is checked after the hop, because dispose() may run between the
                // post and its execution.
                if (!myIsDisposed && ObjectUtil.equal(e.locationId, myLocation.getResolvedId())) update();
            });
        }
    };

    private final SignalListener<Event> onProviderChange = new SignalListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // A provider change takes the same path as a location change: the request is rebuilt
            // and the weather is read again.
            myThreadController.post(CurrentWeather.this::onLocationChange);
        }
    };

    public CurrentWeather(Location location) {
        myLocation = location;
        myThreadController = location.getThreadController();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "current/" + location.name;
        // These listeners stay on the global manager until dispose() removes them. Until then,
        // this object keeps reacting to cache and provider changes.
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onProviderChange);
    }

    public WeatherRequest createRequest() {
        WeatherRequest request = myLocation.getManager().createWeatherRequest(myLocation.getId(), "current", myProviderId);
        request.clientItem = myLocation.clientItem;
        return request;
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * The updater runs on the main thread.
     */
    public void setAutoUpdate(boolean value) {
        // A repeated value posts nothing, so the updater's run() is only toggled on a real change.
        if (myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        AppRuntime.getInstance().mainThread.post(() -> myAutoUpdater.run(value));
    }

    public void setProviderId(String id) {
        if (ObjectUtil.equal(myProviderId, id)) return;
        myProviderId = id;
        onLocationChange();
    }

    public void onLocationChange() {
        // Nothing is requested until both the id and the info are known.
        if (myIsDisposed || myLocation.getId() == null || myLocation.getInfo() == null) return;
        // The updater gets a fresh request, so its next load uses the current id and provider.
        myAutoUpdater.setRequest(createRequest());
        update();
    }

    private void update() {
        WeatherRequest request = createRequest();
        AppRuntime.getInstance().mainThread.post(() -> WeatherManager.geti().getCache().asyncRequestRecord(request, (WeatherCacheRecord record) -> myThreadController.post(() -> {
            if (myIsDisposed) return;
            // A missing or not-yet-loaded record resets weather to an empty MomentWeather rather
            // than keeping the old value.
            weather = record != null && record.isWeatherLoaded() ? ((CurrentWeatherRecord) record).weather : new MomentWeather();
            onChange.dispatch(new DataEvent(Event.Companion.getChange(), weather));
        })));
    }

    public void dispose() {
        myIsDisposed = true;
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onProviderChange);
        // The updater is disposed on the main thread, the same thread setAutoUpdate sends its
        // run() calls to.
        AppRuntime.getInstance().mainThread.post(myAutoUpdater::dispose);
    }
}
