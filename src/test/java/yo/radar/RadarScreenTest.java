/*
 * Each test copies the weather data into a temporary folder, adds a location built from an
 * existing one, serves it with a LocalServer on a free port, and serves radar requests from a JDK
 * HttpServer that hands them to RadarHandler unless radarDown is set. RadarActivity is opened
 * through Robolectric and inspected through its views and, by reflection, through the radar
 * fragment's tile controller and its overlays. Waits drain the main looper between checks.
 * tearDown waits for pending weather work, then undoes the process-wide changes: the save
 * listener, the paid flag and the data property.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import billing.PlayBilling;
import kit.core.display.event.SignalListener;
import server.LocalServer;
import server.RadarHandler;
import task.core.Task;
import task.core.TaskEvent;
import yo.app.R;
import yo.host.Host;
import yo.host.license.LicenseInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.radar.model.Period;
import yo.radar.model.TileOverlayController;
import yo.radar.model.TileOverlayWrapper;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.repository.TileData;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCellsBar;

/**
 * The radar screen as the menu opens it, for a location where it rains all day, against the local
 * weather server and a radar server stand-in that can be taken down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarScreenTest {
    /**
     * Its credentials are the ones passed to RadarActivity.setServer in setUp.
     */
    private final RadarHandler radar = new RadarHandler("radar", "secret");
    private final List<Task> saves = new ArrayList<>();
    /**
     * Records every save task the weather cache launches, so tearDown can wait for all of them to
     * finish before the servers stop.
     */
    private final SignalListener<Object> onSave = e -> saves.add(((TaskEvent) e).getTask());
    /**
     * Written on the test thread and read on the HttpServer's handler threads, hence volatile.
     */
    private volatile boolean radarDown;
    private LocalServer server;
    private HttpServer radarServer;
    private ActivityController<RadarActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("weather").toFile();
        JSONObject weather = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/weather.json").toPath())));
        JSONObject rain = new JSONObject().put("clouds", "overcast").put("precipitation", "rain").put("rate", 3);
        // A copy of location 2643743, made by a toString round trip so the original entry stays
        // unchanged, with Bergen's name, time zone, coordinates and providers and a day of a
        // single rain entry.
        JSONObject bergen = new JSONObject(weather.getJSONObject("locations").getJSONObject("2643743").toString())
            .put("name", "Bergen").put("timeZone", 1).put("latitude", 60.39).put("longitude", 5.32).put("country", "no")
            .put("providers", new JSONObject().put("current", "foreca").put("forecast", "foreca")).put("day", new JSONArray().put(rain));
        // The key matches the id given to the info below and the gn:3161732 the manager selects.
        weather.getJSONObject("locations").put("3161732", bergen);
        Files.copy(new File("stubs/server/data/landscapes.json").toPath(), new File(data, "landscapes.json").toPath());
        Files.write(new File(data, "weather.json").toPath(), weather.toString().getBytes());
        // Set before the LocalServer is built; tearDown clears it.
        System.setProperty("server.data", data.getPath());
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        radarServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        radarServer.createContext("/radar/", exchange -> {
            if (!radarDown) {
                radar.handle(exchange);
                return;
            }
            // While radarDown, every request gets 503; a length of -1 means no response body, and
            // closing the exchange ends it.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        radarServer.start();
        RadarActivity.setServer(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + radarServer.getAddress().getPort() + "/radar/", "radar", "secret");
        TileCacheImpl.getInstance().clearAll();
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(onSave);
        ServerLocationInfo info = new ServerLocationInfo();
        // This put also changes bergen itself, but weather.json was already written, so the file's
        // entry has no id.
        info.readJson(bergen.put("id", "3161732"));
        LocationInfoCollection.geti().put(new LocationInfo(info));
        // The location is in the collection before its id is selected, so the manager finds it.
        Host.getInstance().getModel().getLocationManager().selectLocation("gn:3161732");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // Waits until no forecast load for the location is pending and every recorded save has
        // finished, so nothing still uses the servers as they stop.
        waitFor(() -> WeatherManager.geti().findWeatherTask("gn:3161732", "forecast", "foreca") == null
            && saves.stream().allMatch(Task::isFinished));
        WeatherManager.geti().getCache().onSaveTaskLaunch.remove(onSave);
        // The purchased set is static, so the paid flag would otherwise carry over to later tests.
        purchases().remove(LicenseInfo.FULL_VERSION);
        System.clearProperty("server.data");
        radarServer.stop(0);
        server.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(RadarActivity.class, RadarActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        activity = controller.get();
    }

    private void waitForScreen() {
        // Ready means the progress bar has left the hierarchy, the weather strip has cells and no
        // cached tile is loading.
        waitFor(() -> activity.findViewById(R.id.progress_bar) == null && strip().getChildCount() > 0 && isIdle());
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    private static boolean isIdle() {
        // An empty cache counts as idle.
        return !tileStates().contains(TileData.LOADING);
    }

    private static Set<Integer> tileStates() {
        Set<Integer> states = new HashSet<>();
        // removeIf only visits every cached entry here: the predicate records the entry's state
        // and then ends in false, so nothing is removed; null entries are skipped.
        TileCacheImpl.getInstance().removeIf(data -> data != null && states.add(data.state) && false);
        return states;
    }

    private TimeLineSeekBar seekBar() {
        return ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getSeekBar();
    }

    private WeatherCellsBar strip() {
        return seekBar().getWeatherCellsBar();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private TileOverlayController tiles() throws Exception {
        return (TileOverlayController) field(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("radar"), "tileController");
    }

    /**
     * Index of the moment whose overlay the map shows, -1 for none.
     */
    private int shownMoment() throws Exception {
        // overlays is keyed by each moment's toString; the first moment whose overlay is visible
        // is returned.
        Map<?, ?> overlays = (Map<?, ?>) field(tiles(), "overlays");
        List<Period> moments = tiles().getMoments();
        for (int i = 0; i < moments.size(); i++) {
            if (((TileOverlayWrapper) overlays.get(moments.get(i).toString())).isVisible()) return i;
        }
        return -1;
    }

    public static Object field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones. Start uses it too, hence public static.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * The billing stand-in's bought products: it has no switch to paid, so the test marks one here.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> purchases() throws Exception {
        // A static field, read with a null receiver.
        Field field = PlayBilling.class.getDeclaredField("purchased");
        field.setAccessible(true);
        return (Set<String>) field.get(null);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Dispatched at the decor view in screen coordinates, so the window routes it as it would
        // a real touch; the looper then runs whatever it posted.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheLocationsMomentsAndScrubsThem() throws Exception {
        open();
        waitForScreen();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // The camera starts on the latitude given to the location in setUp.
        assertEquals(60.39, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(5, tiles().getRadarLayer().getLayerId());
        List<Period> moments = tiles().getMoments();
        assertEquals(13, moments.size());
        assertTrue(moments.get(8).isNow);
        assertEquals(8, shownMoment());
        // Max 12 for 13 moments; progress 8 is the now moment's index.
        assertEquals(12, seekBar().getSeekBar().getMax());
        assertEquals(8, seekBar().getSeekBar().getProgress());
        assertEquals(View.INVISIBLE, view(R.id.portrait_time_badge).getVisibility());
        View legend = activity.findViewById(R.id.control_bar_legend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals("Sleet", ((TextView) legend.findViewById(R.id.section_2).findViewById(R.id.title)).getText().toString());

        View track = seekBar().getSeekBar();
        int[] at = new int[2];
        track.getLocationOnScreen(at);
        float y = at[1] + track.getHeight() / 2f;
        // One pixel inside the right end of the track selects the last moment, 12.
        touch(MotionEvent.ACTION_DOWN, at[0] + track.getWidth() - 1, y);
        assertEquals(12, shownMoment());
        touch(MotionEvent.ACTION_MOVE, at[0] + track.getPaddingLeft(), y);
        assertEquals(0, seekBar().getSeekBar().getProgress());
        assertEquals(0, shownMoment());
        TextView badge = view(R.id.portrait_time_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The label is moment 0's timestamp plus one hour (3600000 ms).
        assertEquals(TimeLineSeekBar.formatLabel(moments.get(0).getTimestamp() + 3600000), badge.getText().toString());
        // The left padding plus 8.2 twelfths of the usable width, e.g. width 1000 and padding 20
        // give 20 + 960 * 8.2 / 12 = 676 px, which falls on step 8, the now moment labelled LIVE.
        touch(MotionEvent.ACTION_MOVE, at[0] + track.getPaddingLeft() + (track.getWidth() - 2 * track.getPaddingLeft()) * 8.2f / 12, y);
        assertEquals("LIVE", badge.getText().toString());
        // The release is at the track's left edge, yet moment 8 is expected once the badge hides.
        touch(MotionEvent.ACTION_UP, at[0], y);
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        assertEquals(8, shownMoment());

        // unpaid: no play, the offer instead
        assertEquals(View.GONE, view(R.id.top_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buy_button).getVisibility());
        assertEquals("Get Full Version", view(R.id.buy_button).getText().toString());

        // it rains all day: every cell the forecast covers shows the rain icon
        WeatherCellsBar strip = strip();
        ImageView last = (ImageView) strip.getChildAt(strip.getChildCount() - 1);
        // Icons are set asynchronously, so the last cell's is waited for.
        waitFor(() -> last.getDrawable() != null);
        assertEquals(R.drawable.weather_icons_color_large_06, shadowOf(last.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < strip.getChildCount(); i++) {
            ImageView icon = (ImageView) strip.getChildAt(i);
            // A cell may have no drawable; any drawable it has must be the rain icon.
            assertTrue(icon.getDrawable() == null || shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.weather_icons_color_large_06);
        }
    }

    @Test
    public void playCyclesThroughTheMomentsOnceBought() throws Exception {
        // Bought before the screen opens, so it shows play instead of the offer.
        purchases().add(LicenseInfo.FULL_VERSION);
        open();
        waitForScreen();
        TextView play = view(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, view(R.id.buy_button).getVisibility());
        play.performClick();
        assertEquals("Pause", play.getText().toString());
        List<Integer> shown = new ArrayList<>();
        waitFor(() -> {
            int p = seekBar().getSeekBar().getProgress();
            if (shown.isEmpty() || shown.get(shown.size() - 1) != p) shown.add(p);
            // Each poll records the progress when it changed and advances the looper clock 350 ms
            // so the play timer steps; the wait ends once both ends, 0 and 12, have been seen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            return shown.contains(0) && shown.contains(12);
        });
        // The first two recorded positions are adjacent moments.
        assertEquals(shown.get(0) + 1, (int) shown.get(1));
        assertEquals(seekBar().getSeekBar().getProgress(), shownMoment());
        assertEquals(View.VISIBLE, view(R.id.portrait_time_badge).getVisibility());
        play.performClick();
        assertEquals("Play", play.getText().toString());
        assertTrue(!tiles().isPlaying());
    }

    @Test
    public void retryLoadsAgainAfterAServerError() throws Exception {
        // Down before opening, so the very first radar request gets 503.
        radarDown = true;
        open();
        waitFor(() -> view(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals("Retry", view(R.id.retry_button).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        radarDown = false;
        view(R.id.retry_button).performClick();
        waitForScreen();
        assertEquals(View.GONE, view(R.id.retry_button).getVisibility());
        assertEquals(13, tiles().getMoments().size());
    }

    @Test
    public void aFailedTileIsTappedToLoadAgain() throws Exception {
        radar.failTiles = true;
        open();
        waitForScreen();
        assertTrue(tileStates().contains(TileData.FAILED));
        radar.failTiles = false;
        View map = activity.findViewById(R.id.map_toch_intercept_view);
        int[] at = new int[2];
        map.getLocationOnScreen(at);
        // A tap at the horizontal centre, a third of the way down the touch intercept view.
        touch(MotionEvent.ACTION_DOWN, at[0] + map.getWidth() / 2f, at[1] + map.getHeight() / 3f);
        touch(MotionEvent.ACTION_UP, at[0] + map.getWidth() / 2f, at[1] + map.getHeight() / 3f);
        // Done when no tile has failed and none is loading.
        waitFor(() -> !tileStates().contains(TileData.FAILED) && isIdle());
        assertNotEquals(-1, shownMoment());
    }
}
