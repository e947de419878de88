/*
 * Tests ForecastWeather for one location, loaded from a LocalServer through the app-wide
 * WeatherManager and its cache. setUp puts an info for 524901 with time zone 3, attaches a
 * Location with id gn:524901 to a fresh LocationManager, and loads the current weather before
 * reloading the forecast. As a result, every test starts with both nowcasting and forecast data
 * present. A change listener records whether the forecast has data at each change. A save listener
 * collects the cache's save tasks, so tearDown can wait for them and for the forecast task to
 * leave the manager before the server stops.
 */
package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.location.LocationManagerTest.waitFor;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kit.core.display.event.SignalListener;
import rs.lib.time.TimeUtil;
import task.core.Task;
import task.core.TaskEvent;
import server.LocalServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * The forecast of a location, loaded from the local stand-in server through the weather cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastWeatherTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000;
    private LocalServer server;
    private Location location;
    private ForecastWeather forecast;
    private final List<Boolean> changes = new ArrayList<>();
    private final List<Task> saves = new ArrayList<>();
    /**
     * Kept in a field so that the same listener instance can be removed in tearDown.
     */
    private final SignalListener onSave = e -> saves.add(((TaskEvent) e).getTask());

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(onSave);
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        serverInfo.readJson(new JSONObject().put("id", "524901").put("timeZone", 3));
        LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
        location = new Location(new LocationManager(), "test");
        location.setId("gn:524901");
        forecast = location.weather.forecast;
        forecast.onChange.add(e -> changes.add(forecast.have()));
        // The current weather is loaded first. The merge test expects its provider to be
        // foreca-nowcasting and a nowcasting range at the front of the forecast.
        WeatherLoadTask nowcasting = new WeatherLoadTask(location.weather.current.createRequest());
        nowcasting.start();
        waitFor(nowcasting::isFinished);
        WeatherLoadTask task = forecast.reload(false);
        // Waits both for the task to finish and for the forecast to report data.
        waitFor(() -> task.isFinished() && forecast.have());
    }

    @After
    public void tearDown() {
        // Built before dispose, so the location and provider ids can still be used to look up the
        // forecast task afterwards.
        WeatherRequest request = forecast.createRequest();
        location.dispose();
        // Waits until WeatherManager holds no forecast task for this location and provider and
        // every cache save has finished, so nothing still talks to the server when it stops.
        waitFor(() -> WeatherManager.geti().findWeatherTask(request.getLocationId(), "forecast", request.getProviderId()) == null
            && saves.stream().allMatch(Task::isFinished));
        WeatherManager.geti().getCache().onSaveTaskLaunch.remove(onSave);
        server.stop();
    }

    @Test
    public void mergesNowcastingAndForecastAndAnswersByTime() {
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        long now = TimeUtil.now();
        // The nowcasting range starts at now rounded down to a quarter hour; for example, 10:37
        // gives 10:30.
        long quarter = now - now % (15 * MINUTE);
        assertEquals(quarter, forecast.getNowcastingGmtRange().start);
        // Interval 8 starts 120 minutes after that quarter. Together with quarter + 37 minutes
        // landing in interval 2 (minutes 30 to 45), this shows the leading intervals are quarter
        // hours.
        assertEquals(quarter + 120 * MINUTE, intervals.get(8).getStart());
        // The intervals are contiguous: each one ends where the next one starts.
        for (int i = 0; i < intervals.size() - 1; i++) {
            assertEquals(intervals.get(i).getEnd(), intervals.get(i + 1).getStart());
        }
        assertEquals(intervals.get(2), forecast.findForecastIntervalForGmt(quarter + 37 * MINUTE));
        // The time is 45 minutes into interval 10. The interpolation weight of 0.25 implies a
        // three-hour interval; with 12 and 16 degrees the expected value is 12 + 4 × 0.25 = 13.
        long later = intervals.get(10).getStart() + 45 * MINUTE;
        WeatherInterval interval = forecast.findForecastIntervalForGmt(later);
        assertEquals(intervals.get(10), interval);
        float t0 = interval.getWeather().temperature.getValue();
        float t1 = interval.getNext().getWeather().temperature.getValue();
        assertEquals(t0 + (t1 - t0) * 0.25f, forecast.findTemperatureForGmt(later), 0.001);
        // An hour past the end of the forecast range there is no value, and NaN is returned.
        assertTrue(Float.isNaN(forecast.findTemperatureForGmt(forecast.getGmtRange().end + 60 * MINUTE)));
        assertEquals("foreca-nowcasting", location.weather.current.weather.providerId);
    }

    @Test
    public void autoUpdateLoadsAgainWhenTheRecordIsDue() {
        List<Object> loads = new ArrayList<>();
        // Every task the forecast starts is recorded here.
        forecast.onNewTask.add(loads::add);
        forecast.setAutoUpdate(true);
        shadowOf(Looper.getMainLooper()).idle();
        WeatherCache cache = WeatherManager.geti().getCache();
        WeatherCacheRecord record = cache.getRecord(forecast.createRequest(), false);
        // The record's next update time is read before the record is removed from the cache.
        cache.removeRecord(record);
        // Advancing the looper to one minute before that time starts no load. Two more minutes
        // cross it, and a new task appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(record.getNextUpdateTime() - TimeUtil.now() - MINUTE));
        assertTrue(loads.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * MINUTE));
        waitFor(() -> !loads.isEmpty());
    }

    @Test
    public void aCancelledLookupDoesNotClearTheForecast() {
        // Waits for the setup's saves to finish before the record is removed.
        waitFor(() -> !saves.isEmpty() && saves.stream().allMatch(Task::isFinished));
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.removeRecord(cache.getRecord(forecast.createRequest(), false));
        changes.clear();
        // Two location changes in a row, so the first lookup is cancelled by the second. None of
        // the change events may report the forecast as empty meanwhile.
        forecast.onLocationChange();
        forecast.onLocationChange();
        waitFor(() -> changes.contains(true));
        assertFalse(changes.contains(false));
    }

    @Test
    public void expiresFourteenHoursAfterTheUpdateTime() {
        // Time left until 14 hours after the update time. The looper is advanced to one minute
        // before that point and then one minute past it.
        long left = forecast.getUpdateTime() + 14 * 60 * MINUTE - TimeUtil.now();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left - MINUTE));
        assertFalse(forecast.isExpired());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * MINUTE));
        assertTrue(forecast.isExpired());
    }
}
