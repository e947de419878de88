/*
 * Tests the recent, favourite and home location state of LocationManager, both on a fresh instance
 * and on the one owned by the running Host's model. Each test runs against its own LocalServer,
 * which YoServer is pointed at. setUp also fills the app-wide LocationInfoCollection with infos
 * for gn:1 to gn:75, so that selected ids have an info. Asynchronous work (change deltas, IP and
 * geo lookups, saving the host model) is driven by waitFor, which idles Robolectric's main looper
 * until a condition holds. The weather and notification tests import waitFor as well.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;
import ui.event.DataEvent;
import yo.host.Host;
import yo.host.location.GeoLocationMonitor;
import yo.host.location.GeoLocationTask;
import yo.host.model.HostModel;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

/**
 * The location state: recents, favourites and home, alone and through the host model of the
 * running Application, with the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    /**
     * Started for each test and stopped in tearDown, so no server outlives its test.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The URL is read back from the server after it starts rather than built from a fixed
        // port.
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        // These ids cover every id the tests select, including the run of selections that pushes
        // older entries out of the recents.
        for (int i = 1; i <= 75; i++) {
            put("gn:" + i);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void selectedLocationGoesToTheTopOfRecents() {
        // A fresh manager, not tied to the host model, so earlier tests leave no recents in it.
        LocationManager lm = new LocationManager();
        List<Object> deltas = new ArrayList<>();
        // Each change event carries the delta as its data; the deltas are collected to be checked
        // after apply.
        lm.onChange.add(e -> deltas.add(((DataEvent) e).data));
        // Selecting gn:1 again moves it from last to first instead of adding a duplicate, which
        // gives gn:1, gn:3, gn:2.
        for (String id : new String[]{"gn:1", "gn:2", "gn:3", "gn:1"}) {
            lm.selectLocation(id);
        }
        assertEquals(Arrays.asList("gn:1", "gn:3", "gn:2"), lm.getRecentLocations());
        assertEquals("gn:1", lm.getSelectedId());
        // Selecting home with the flag set changes the selection but leaves the recents at three
        // entries, so home is not recorded as a recent.
        lm.selectLocation(Location.ID_HOME, true);
        assertEquals(3, lm.getRecentLocations().size());
        // apply reports true while changes are pending. The delta arrives later through the main
        // looper, so the test waits for it.
        assertTrue(lm.apply());
        waitFor(() -> !deltas.isEmpty());
        // The selection changed, so the first delta has its selection flag set.
        assertTrue(((LocationManagerDelta) deltas.get(0)).selection);
    }

    @Test
    public void favoritesStayInFrontWhenRecentsArePurged() {
        LocationManager lm = new LocationManager();
        List<LocationManager.RecentMoved> moves = new ArrayList<>();
        lm.onRecentMoved.add(moves::add);
        for (int i = 1; i <= 3; i++) {
            lm.selectLocation("gn:" + i);
        }
        // After three selections the order is gn:3, gn:2, gn:1. Favouriting gn:1 fires one move
        // from index 2 to index 0 because favourites are kept in front.
        lm.setFavoriteLocation("gn:1", true);
        assertEquals(2, moves.get(0).from);
        assertEquals(0, moves.get(0).to);
        // This overfills the list. Purging drops old non-favourites such as gn:2, while favourite
        // gn:1 stays first, followed by the newest, gn:75, and gn:7 is still kept.
        for (int i = 4; i <= 75; i++) {
            lm.selectLocation("gn:" + i);
        }
        List<String> recents = lm.getRecentLocations();
        assertEquals(LocationManager.MAX_RECENT_LOCATIONS_COUNT, recents.size());
        assertEquals(Arrays.asList("gn:1", "gn:75"), recents.subList(0, 2));
        assertTrue(lm.isFavorite("gn:1"));
        assertFalse(lm.hasRecent("gn:2"));
        assertTrue(lm.hasRecent("gn:7"));
    }

    @Test
    public void readRecentsReplacesTheEntriesBefore() throws Exception {
        LocationManager lm = new LocationManager();
        lm.selectLocation("gn:1");
        lm.setFavoriteLocation("gn:1", true);
        lm.selectLocation("gn:3");
        // Reading replaces every earlier entry, favourite gn:1 included. The plain id '2' comes
        // back as gn:2, and 'gn:unknown' is not kept.
        lm.readRecentLocationsJson(new JSONObject("{location: [{id: '2'}, {id: 'gn:unknown'}]}"));
        assertEquals(Arrays.asList("gn:2"), lm.getRecentLocations());
        // gn:1 is no longer a favourite here, so selecting it just puts it ahead of gn:2 as an
        // ordinary recent.
        lm.selectLocation("gn:1");
        assertEquals(Arrays.asList("gn:1", "gn:2"), lm.getRecentLocations());
    }

    @Test
    public void homeResolvesFromGeoLocationThenFixedHomeThenIpLocation() {
        // The host model's manager is used because IP and geo detection run through it.
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        assertNull(lm.getIpLocationInfo());
        // With no IP info yet, home resolves to 2640729, an id without the gn: prefix.
        assertEquals("2640729", lm.resolveHomeId());
        // Once the IP detection task finishes, home resolves to gn:2643743, and the collection now
        // holds that info under the name London.
        LocationInfoDownloadTask detect = lm.startIpLocationDetectTask();
        waitFor(detect::isFinished);
        assertEquals("gn:2643743", lm.resolveHomeId());
        assertEquals("London", LocationInfoCollection.geti().get("gn:2643743").getName());
        // A fixed home outranks the IP location.
        lm.setFixedHomeId("gn:1");
        assertEquals("gn:1", lm.resolveHomeId());

        // A network fix is planted as the last known location on the shadow of the system
        // LocationManager before geo location is switched on, so the monitor has a position to
        // look up straight away.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.1);
        android.location.LocationManager device = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);
        lm.setGeoLocationEnabled(true);
        waitFor(() -> lm.getLastGeoLocationId() != null);
        // A geo location outranks the fixed home, and it is also the first id the monitor records
        // as visited.
        assertEquals("gn:5128581", lm.resolveHomeId());
        assertEquals(Arrays.asList("gn:5128581"), lm.getGeoLocationMonitor().getVisitedLocationIds());

        fix.setLatitude(55.7);
        fix.setLongitude(37.6);
        // simulateLocation delivers a new fix to listeners. Home follows to gn:524901 once the
        // monitor's lookup for it finishes.
        shadowOf(device).simulateLocation(fix);
        waitFor(() -> "gn:524901".equals(lm.resolveHomeId()));
        // A task on the same monitor resolves the current fix again and exposes the location it
        // found.
        GeoLocationTask task = new GeoLocationTask((GeoLocationMonitor) lm.getGeoLocationMonitor());
        task.start();
        waitFor(task::isFinished);
        assertEquals("Moscow", task.location.getName());

        // With geo location off, home falls back to the fixed home; clearing that falls back to
        // the IP location. Together the asserts give the order geo, fixed home, IP.
        lm.setGeoLocationEnabled(false);
        assertEquals("gn:1", lm.resolveHomeId());
        lm.setFixedHomeId(null);
        assertEquals("gn:2643743", lm.resolveHomeId());
    }

    @Test
    public void stateSurvivesWriteAndReadThroughTheHostModel() {
        HostModel model = Host.getInstance().getModel();
        LocationManager lm = model.getLocationManager();
        lm.selectLocation("gn:2");
        lm.selectLocation("gn:3");
        lm.setFavoriteLocation("gn:2", true);
        lm.selectLocation("gn:4");
        lm.setFixedHomeId("gn:3");
        // The provider choice of WeatherManager is saved together with the host model, so it is
        // checked as part of the restored state.
        WeatherManager.geti().setProviderId("current", "foreca");
        lm.apply();
        // Saving is asynchronous: the test polls until apply has nothing pending and the
        // 'settings' preferences hold a hostModel string containing foreca.
        waitFor(() -> !lm.apply() && RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("hostModel", "").contains("foreca"));
        // Resetting the app-wide WeatherManager to empty JSON means foreca can only come back from
        // storage when the model is loaded.
        WeatherManager.geti().readJson(new JSONObject());

        // A second model on the same Application loads what the first one wrote.
        HostModel restored = new HostModel(RuntimeEnvironment.getApplication());
        restored.load();
        LocationManager lm2 = restored.getLocationManager();
        assertEquals("gn:4", lm2.getSelectedId());
        assertEquals("gn:3", lm2.getFixedHomeId());
        // Favourite gn:2 leads, followed by gn:4. gn:3, now the fixed home, is not among the
        // recents.
        assertEquals(Arrays.asList("gn:2", "gn:4"), lm2.getRecentLocations());
        assertTrue(lm2.isFavorite("gn:2"));
        assertEquals("foreca", WeatherManager.geti().resolveProviderId("current"));
        // Puts current back to metar so the app-wide manager does not carry foreca into other
        // tests.
        WeatherManager.geti().setProviderId("current", "metar");
    }

    /**
     * Puts an info named 'Place <id>' into the app-wide collection, built from server JSON.
     */
    private static void put(String id) throws Exception {
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        serverInfo.readJson(new JSONObject().put("id", id).put("name", "Place " + id));
        LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
    }

    /**
     * Runs the main looper until the condition holds; IO work finishes there.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time. Each round runs what is queued on the main
        // looper, checks the condition, then sleeps 5 ms so the server and IO threads can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
