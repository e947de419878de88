/*
 * Checks the location organizer screen against a local server. setUp starts the server, points
 * YoServer at it and adds London, Moscow and New York as picked locations with no weather in
 * memory. It then marks Moscow as a favourite. Each test opens the activity with Robolectric and
 * waits for rows to show temperatures, then reads row views by child index. The weather cache's
 * save tasks are recorded while the test runs, and tearDown waits for all of them to finish before
 * it detaches the listener and stops the server.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.location.LocationManagerTest.waitFor;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kit.core.display.event.SignalListener;
import server.LocalServer;
import task.core.Task;
import task.core.TaskEvent;
import ui.event.DataEvent;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * The location organizer as the user opens it: recent locations (favourites first) with their
 * current weather from the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOrganizerTest {
    private static final String LONDON = "gn:2643743";
    private LocalServer server;
    private LocationManager lm;
    /**
     * Gets every task the weather cache launches to save, so tearDown can wait for each one to
     * finish.
     */
    private final List<Task> saves = new ArrayList<>();
    private final SignalListener onSave = e -> saves.add(((TaskEvent) e).getTask());

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(0);
        server.start();
        // The URL is set before the model is fetched so that its weather requests go to this
        // server.
        YoServer.setUrl(server.getUrl());
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.onSaveTaskLaunch.add(onSave);
        lm = Host.getInstance().getModel().getLocationManager();
        // Selection order matters: each put selects its location. Recents then run New York,
        // Moscow, London, and Moscow's favourite flag lifts it to the top.
        put(LONDON, "London", 51.5, -0.13);
        put("gn:524901", "Moscow", 55.75, 37.62);
        put("gn:5128581", "New York", 40.71, -74.0);
        lm.setFavoriteLocation("gn:524901", true);
    }

    @After
    public void tearDown() {
        // Stopping the server or leaving the listener attached while a save is still running would
        // let the test's cache work spill past its end.
        waitFor(() -> saves.stream().allMatch(Task::isFinished));
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.onSaveTaskLaunch.remove(onSave);
        server.stop();
    }

    @Test
    public void listsFavouritesFirstWithTheServersTemperatureLoadedOnce() throws Exception {
        ListView list = open(3).findViewById(R.id.list);
        // One current-weather request per location, three in all.
        assertEquals(3, currentRequests());
        assertEquals(Arrays.asList("Moscow", "New York", "London"), Arrays.asList(text(list, 0, R.id.name), text(list, 1, R.id.name), text(list, 2, R.id.name)));
        // This direct fetch is itself a current request, so it adds one to the server's count.
        JSONObject current = new JSONObject(get(server.getUrl() + "/api?request=current&location=" + LONDON + "&output=json&format=2"));
        double temperature = current.getJSONObject("weather").getJSONObject("temperature").getDouble("value");
        // The row shows the temperature rounded to a whole degree, so it may differ from the
        // server's value by up to half a degree.
        assertEquals(temperature, Integer.parseInt(text(list, 2, R.id.temperature).replace("°", "")), 0.6);

        open(3);
        // 3 from the first open plus 1 from the direct fetch gives 4. Reopening issues no request
        // of its own, because the weather loaded the first time is reused.
        assertEquals(4, currentRequests());
    }

    @Test
    public void tappingARowSelectsItAndReturns() {
        List<Object> deltas = new ArrayList<>();
        // The listener is added before opening so that the selection delta cannot be missed.
        lm.onChange.add(e -> deltas.add(((DataEvent) e).data));
        Activity activity = open(3);
        ListView list = activity.findViewById(R.id.list);
        // Row 2 is London, after Moscow (favourite) and New York.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(LONDON, lm.getSelectedId());
        assertTrue(activity.isFinishing());
        // The selection delta may arrive after the click returns, so the test polls for it.
        waitFor(() -> deltas.stream().anyMatch(d -> ((LocationManagerDelta) d).selection));
    }

    @Test
    public void weatherTheServerCannotGiveIsStale() throws Exception {
        // Selected last, Nowhere becomes row 1 after the favourite. The server has no weather for
        // it, so only the other three rows load, matching open(3).
        put("gn:1", "Nowhere", 10, 10);
        Activity activity = open(3);
        ListView list = activity.findViewById(R.id.list);
        int stale = activity.getColor(R.color.location_organizer_weather_stale);
        // The stale colour can be applied after the other rows load, so the test waits for it.
        waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.temperature)).getCurrentTextColor() == stale);
        assertEquals("Nowhere", text(list, 1, R.id.name));
        assertEquals("", text(list, 1, R.id.temperature));
        // With four rows, London has moved down to row 3 and keeps the normal text colour.
        TextView london = list.getChildAt(3).findViewById(R.id.temperature);
        assertEquals(activity.getColor(R.color.location_organizer_text), london.getCurrentTextColor());
    }

    /**
     * The user picked the location (its info is known) and it has no weather in memory yet.
     */
    private void put(String id, String name, double latitude, double longitude) throws Exception {
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        serverInfo.readJson(new JSONObject().put("id", id).put("name", name).put("latitude", latitude).put("longitude", longitude));
        LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
        lm.selectLocation(id);
        WeatherCache cache = WeatherManager.geti().getCache();
        // Dropping any cached current-weather record forces the organizer to ask the server.
        WeatherCacheRecord record = cache.getRecord(lm.createWeatherRequest(id, "current"), false);
        if (record != null) cache.removeRecord(record);
    }

    /**
     * Opens the organizer and waits until the given number of rows show a temperature.
     */
    private static Activity open(int loaded) {
        Activity activity = Robolectric.buildActivity(LocationOrganizerActivity.class, LocationOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> {
            int count = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Counts rows whose temperature text is non-empty; the wait ends only when the
                // count equals loaded exactly.
                if (!text(list, i, R.id.temperature).isEmpty()) count++;
            }
            return count == loaded;
        });
        return activity;
    }

    private long currentRequests() {
        return server.requests.stream().filter(r -> r.contains("request=current")).count();
    }

    private static String text(ListView list, int row, int id) {
        // A child index equals the list position only while the list sits at its top, as it does
        // right after opening.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
