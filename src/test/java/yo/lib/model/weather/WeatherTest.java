/*
 * Tests WeatherLoadTask, WeatherCache and the JSON reading and writing of weather models against a
 * LocalServer. setUp puts infos for four ids, with icao values made from the id, into the app-wide
 * collection. It also listens to the DownloadMonitor signal, so tests can count and inspect the
 * URLs actually fetched, and to the cache's save-task launches, so tearDown can wait for file
 * writes before the server stops. The load helper builds a request, starts a task and idles the
 * main looper until the task finishes. The remaining tests read and write models directly, with no
 * server involved.
 */
package yo.lib.model.weather;

import static yo.lib.model.location.LocationManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kit.core.display.event.SignalListener;
import lib.core.download.DownloadMonitor;
import server.LocalServer;
import task.core.Task;
import task.core.TaskEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather loads through WeatherLoadTask against the local stand-in server. The manager and its
 * cache are app-wide, so each test loads its own location and request.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * The URLs of every download reported during the current test.
     */
    private final List<String> downloads = new ArrayList<>();
    private final List<Task> saves = new ArrayList<>();
    /**
     * Both listeners are fields so the same instances can be removed in tearDown.
     */
    private final SignalListener<DownloadMonitor.DownloadEvent> onDownload = e -> downloads.add(e.getRequest());
    private final SignalListener onSave = e -> saves.add(((TaskEvent) e).getTask());
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        for (String id : new String[]{"2643743", "2640729", "5128581", "999999"}) {
            ServerLocationInfo serverInfo = new ServerLocationInfo();
            serverInfo.readJson(new JSONObject().put("id", id).put("icao", "X" + id));
            LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
        }
        DownloadMonitor.Companion.getInstance().getSignal().add(onDownload);
        cache().onSaveTaskLaunch.add(onSave);
    }

    @After
    public void tearDown() {
        waitFor(() -> saves.stream().allMatch(Task::isFinished));
        DownloadMonitor.Companion.getInstance().getSignal().remove(onDownload);
        cache().onSaveTaskLaunch.remove(onSave);
        server.stop();
    }

    @Test
    public void currentLoadFillsTheRecordAndIsNotDownloadedAgainWithinMaxAge() {
        // No provider is given. After the load, the location's server info names metar as its
        // current provider.
        WeatherLoadTask task = load("2643743", "current", null);
        assertTrue(task.isSuccess());
        assertEquals(1, downloads.size());
        // The request URL carries the request and the gn-prefixed location as its first
        // parameters, with more following the &.
        assertTrue(downloads.get(0).startsWith(server.getUrl() + "/api?request=current&location=gn:2643743&"));
        assertEquals("metar", LocationInfoCollection.geti().get("gn:2643743").getServerInfo().getProviderId("current"));
        CurrentWeatherRecord record = (CurrentWeatherRecord) cache().getRecord(task.getRequest(), false);
        System.out.println("Test load: " + record.asString() + "\n" + record.weather);
        assertTrue(record.weather.have);
        assertEquals("metar", record.weather.providerId);
        assertEquals("EGLL", record.weather.stationId);
        float temperature = record.weather.temperature.getValue();
        // The range accepts any temperature from 7 to 14 degrees.
        assertTrue(temperature >= 7 && temperature <= 14);
        // This current record expires after 1800 seconds.
        assertEquals(1800, record.getExpireAgeSec());

        // A second load within that age is answered from the cache: there is no download task, and
        // the count stays at one.
        WeatherLoadTask again = load("2643743", "current", null);
        assertTrue(again.isSuccess());
        assertNull(again.getDownloadTask());
        assertEquals(1, downloads.size());
    }

    @Test
    public void forecastLoadChainsIntervalsAndDerivesIntensityFromTheRate() {
        // The nws provider is named explicitly; its record expires after 3600 seconds.
        WeatherLoadTask task = load("5128581", "forecast", "nws");
        ForecastWeatherRecord record = (ForecastWeatherRecord) cache().getRecord(task.getRequest(), false);
        assertEquals("nws", record.providerId);
        assertEquals(3600, record.getExpireAgeSec());
        assertEquals(16, record.intervals.size());
        // The 16 intervals chain end to start, and the record's finish is the end of the last one.
        for (int i = 0; i < 15; i++) {
            assertEquals(record.intervals.get(i + 1).getStart(), record.intervals.get(i).getEnd());
        }
        assertEquals(record.finish, record.intervals.get(15).getEnd());
        boolean heavyRain = false;
        for (WeatherInterval interval : record.intervals) {
            // At least one rain interval must carry the intensity heavy.
            heavyRain |= interval.getWeather().sky.precipitation.isRain() && "heavy".equals(interval.getWeather().sky.precipitation.intensity);
        }
        assertTrue(heavyRain);
    }

    @Test
    public void cacheIsReadBackFromItsFileAfterARestart() {
        // The first load downloads the data, and the save writes 2640729_current_metar.json into
        // the cache directory. The file name is made from the location, request and provider ids.
        WeatherLoadTask first = load("2640729", "current", "metar");
        CurrentWeatherRecord saved = (CurrentWeatherRecord) cache().getRecord(first.getRequest(), false);
        waitFor(() -> !saves.isEmpty() && saves.stream().allMatch(Task::isFinished));
        assertTrue(new File(WeatherCache.getCacheDir(RuntimeEnvironment.getApplication()), "2640729_current_metar.json").isFile());

        // Dropping the in-memory record makes the next load read the file. No download follows,
        // and a new record object matches the saved one in temperature, clouds and download time.
        cache().removeRecord(saved);
        WeatherLoadTask second = load("2640729", "current", "metar");
        assertTrue(second.isSuccess());
        assertNull(second.getDownloadTask());
        assertEquals(1, downloads.size());
        CurrentWeatherRecord read = (CurrentWeatherRecord) cache().getRecord(second.getRequest(), false);
        assertNotSame(saved, read);
        assertTrue(read.weather.have);
        assertEquals(saved.weather.temperature.getValue(), read.weather.temperature.getValue(), 0);
        assertEquals(saved.weather.sky.clouds.getValue(), read.weather.sky.clouds.getValue());
        assertEquals(saved.getSuccessfulDownloadTime(), read.getSuccessfulDownloadTime());
    }

    @Test
    public void serverErrorFinishesWithATaskErrorKeptInTheRecordAndIsRetried() {
        WeatherLoadTask task = load("999999", "current", "metar");
        // A server error finishes the task with the error id loadError. The same error is kept in
        // the record, which has no weather loaded.
        assertEquals("loadError", task.getError().getId());
        WeatherCacheRecord record = cache().getRecord(task.getRequest(), false);
        assertEquals("loadError", record.getError().getId());
        assertFalse(record.isWeatherLoaded());

        // Loading again downloads again, so an error record is not served as fresh.
        load("999999", "current", "metar");
        assertEquals(2, downloads.size());
        // A request built by hand for the plain id, with its location id set the same way, finds
        // the very same record object as the task's request.
        WeatherRequest plainId = new WeatherRequest("999999", "current");
        plainId.setProviderId("metar");
        plainId.setLocationId("999999");
        assertSame(cache().getRecord(task.getRequest(), false), cache().getRecord(plainId, false));
    }

    @Test
    public void aLoadCancelledWhileItsCacheFileIsReadDownloadsNothing() {
        WeatherRequest request = new WeatherRequest("2643743", "forecast");
        request.clientItem = "test";
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.start();
        // The task is cancelled straight after start, while the cache file is being read. A record
        // still ends up in the cache, but there is no download task and nothing is downloaded.
        task.cancel();
        waitFor(() -> cache().getRecord(request, false) != null);
        assertNull(task.getDownloadTask());
        assertTrue(downloads.isEmpty());
    }

    @Test
    public void aCustomFeelsLikeSurvivesWriteAndReadJson() throws Exception {
        MomentWeather weather = new MomentWeather();
        // A feelsLike given in JSON is kept as a custom value on feelsLikeTemperature, and it is
        // written back out.
        weather.readJson(new JSONObject("{temperature: {value: 10}, feelsLike: {value: 3}}"));
        JSONObject json = new JSONObject();
        weather.writeJson(json);
        MomentWeather read = new MomentWeather();
        read.readJson(json);
        assertEquals(3, read.feelsLikeTemperature.getCustomValue().getValue(), 0);
    }

    @Test
    public void providerChoiceSurvivesWriteAndReadJson() {
        WeatherManager manager = WeatherManager.geti();
        List<Object> changes = new ArrayList<>();
        SignalListener onChange = changes::add;
        manager.onProviderChange.add(onChange);
        // Setting the same provider twice fires the change signal only once.
        manager.setProviderId("current", "foreca");
        manager.setProviderId("current", "foreca");
        assertEquals(1, changes.size());
        // The first-home providers created for gn:2643743 choose owm for the forecast.
        manager.createFirstHomeWeatherProviders("gn:2643743").setProvider("forecast", "owm");
        JSONObject json = new JSONObject();
        manager.writeJson(json);

        // Changing current to metar after writing lets readJson prove it restores foreca.
        manager.setProviderId("current", "metar");
        manager.readJson(json);
        assertEquals("foreca", manager.resolveProviderId("current"));
        assertEquals("owm", manager.resolveProviderId("forecast"));
        // With firstHomeProviderIsDefault off, the first-home choice is ignored and the forecast
        // resolves to yrno.
        manager.firstHomeProviderIsDefault = false;
        assertEquals("yrno", manager.resolveProviderId("forecast"));

        // Restores the app-wide manager: the flag is set back on, empty JSON is read, and then the
        // listener is removed.
        manager.firstHomeProviderIsDefault = true;
        manager.readJson(new JSONObject());
        manager.onProviderChange.remove(onChange);
    }

    @Test
    public void skyDescriptionSplitsACompoundPhrase() {
        // Each comma-separated phrase is mapped on its own; for example, Overcast becomes Cloudy
        // and Rain Showers In Vicinity becomes Rain Shower In Vicinity.
        assertEquals("Heavy Rain And Thunder, Light Freezing Drizzle, Rain Shower In Vicinity, Cloudy",
            SkyDescriptionLocale.get("Heavy Thunderstorm Rain, Light Freezing Drizzle, Rain Showers In Vicinity, Overcast"));
    }

    @Test
    public void forecastWithOnlySkippedIntervalsKeepsNoIntervals() throws Exception {
        // The only interval carries the unknown flag and is skipped. With no intervals left, the
        // record does not count as loaded.
        ForecastWeatherRecord record = new ForecastWeatherRecord("gn:1", "forecast", "yrno");
        record.readForecastJson(new JSONObject("{provider: {id: 'yrno'}, intervals: {finish: '2024-05-02T00:00:00Z',"
            + " interval: [{unknown: 'yes', start: '2024-05-01T00:00:00Z', finish: '2024-05-02T00:00:00Z'}]}}"));
        assertTrue(record.intervals.isEmpty());
        assertFalse(record.isWeatherLoaded());
    }

    private static WeatherCache cache() {
        return WeatherManager.geti().getCache();
    }

    /**
     * providerId may be null, which leaves the choice of provider to the server, as in the first
     * test.
     */
    private static WeatherLoadTask load(String locationId, String requestId, String providerId) {
        WeatherRequest request = new WeatherRequest(locationId, requestId);
        request.setProviderId(providerId);
        request.clientItem = "test";
        WeatherLoadTask task = new WeatherLoadTask(request);
        task.start();
        waitFor(task::isFinished);
        return task;
    }
}
