/*
 * Drives the live wallpaper through WallpaperHost against a local weather server and checks what
 * its GL stage shows. setUp starts the server and points YoServer at it. It also collects the
 * weather cache's save tasks and the weather manager's new tasks, and selects London as home.
 * tearDown destroys the engine if it still has a view container, waits for every collected task to
 * finish, and only then stops the server. Each test calls start, which builds the host on a 720 x
 * 1280 surface and waits until the landscape is on the stage and the wait screen is hidden.
 * Anything read from the stage goes through onGl, so it runs on the GL thread.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreenTest.find;
import static yo.activity.MainScreenTest.put;
import static yo.wallpaper.WallpaperHost.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kit.core.display.event.SignalListener;
import kit.core.widget.text.TextLabel;
import scene.stage.Stage;
import server.LocalServer;
import task.core.NewTaskEvent;
import task.core.Task;
import task.core.TaskEvent;
import yo.host.Host;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

/**
 * The live wallpaper as the system runs it on a 720 x 1280 screen, home London (fixed), its weather
 * from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private LocationManager lm;
    private WallpaperHost host;
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Weather tasks are gathered so tearDown can wait for them to finish before the server they
     * talk to is stopped.
     */
    private final SignalListener onSave = e -> tasks.add(((TaskEvent) e).getTask());
    private final SignalListener onLoad = e -> tasks.add(((NewTaskEvent) e).getTask());

    @Before
    public void setUp() throws Exception {
        // The server's own url is handed to YoServer on the next lines, so the port it listens on
        // does not matter here.
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        // The listeners are added before any engine exists, so no save or load task started by the
        // wallpaper is missed.
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(onSave);
        WeatherManager.geti().onNewTask.add(onLoad);
        // After these puts, LocationInfoCollection can give gn:2643743 below, and gn:2640729 is
        // the id the device-location test expects for Oxford's coordinates.
        put("2643743", "London", 51.51, -0.13);
        put("2640729", "Oxford", 51.75, -1.26);
        lm = Host.getInstance().getModel().getLocationManager();
        lm.selectHomeLocation(LocationInfoCollection.geti().get("gn:2643743"));
        lm.apply();
    }

    @After
    public void tearDown() {
        // destroyDisposesWhatTheEngineMade has already destroyed its engine, which leaves
        // getViewContainer null, so the check keeps onDestroy from running twice.
        if (host != null && host.engine.getViewContainer() != null) host.engine.onDestroy();
        // waitFor gives up silently after 30 seconds, so a task still running then does not fail
        // the test here.
        waitFor(() -> tasks.stream().allMatch(Task::isFinished));
        WeatherManager.geti().getCache().onSaveTaskLaunch.remove(onSave);
        WeatherManager.geti().onNewTask.remove(onLoad);
        server.stop();
    }

    private void start(boolean preview) throws Exception {
        host = new WallpaperHost(preview, 720, 1280);
        // The model is checked first, so the GL query is only made once the engine has one. Both
        // parts are polled while waitFor runs the main looper.
        waitFor(() -> host.engine.getModel() != null && host.onGl(stage -> find(stage, "landscape") != null && !find(stage, "Wallpaper wait screen").isVisible()));
    }

    private void windowed() {
        // commit writes the setting at once. Tests call this before start so the engine finds the
        // setting when it first lays out.
        app.getSharedPreferences("settings", 0).edit().putBoolean("wallpaperWindowed", true).commit();
    }

    private Landscape landscape() {
        return host.onGl(stage -> (Landscape) find(stage, "landscape"));
    }

    /**
     * x of the YoStage, viewport width and pan x of the landscape.
     */
    private String layout() {
        // The values are read in one GL job, so all three come from the same frame. In the
        // windowed case "58.0 604 58.0" means a 604-wide window centred in 720, with (720 - 604) /
        // 2 = 58 on each side.
        return host.onGl(stage -> {
            Landscape l = (Landscape) find(stage, "landscape");
            return l.getYoStage().getX() + " " + l.getViewportWidth() + " " + l.getView().getTransform().pan.getX();
        });
    }

    @Test
    public void showsTheLandscapeOfTheHomeWithItsWeather() throws Exception {
        start(false);
        Landscape landscape = landscape();
        assertEquals(Host.getInstance().getModel().getLandscapeIdForLocation(Location.ID_HOME), landscape.info.getId());
        assertEquals("0.0 720 0.0", layout());
        String name = host.onGl(stage -> ((TextLabel) find(stage, "locationName")).getText());
        assertEquals("London", name);
        // The temperatures are compared only after the moment model has weather, and both are read
        // in one GL job so neither can change between the two reads.
        waitFor(() -> host.onGl(stage -> host.engine.getModel().getMomentModel().weather.have));
        String temperatures = host.onGl(stage -> host.engine.getModel().getLocation().weather.current.weather.temperature.getValue()
            + " " + host.engine.getModel().getMomentModel().weather.temperature.getValue());
        assertEquals(temperatures.split(" ")[0], temperatures.split(" ")[1]);
    }

    @Test
    public void theHomeScreensOffsetPansTheLandscapeInItsWindow() throws Exception {
        windowed();
        start(false);
        // The land keeps the scale of the full screen, so the window shows a part of it.
        host.engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        assertEquals("58.0 604 58.0", layout());
        host.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        assertEquals("58.0 604 -58.0", layout());
        // An offset while hidden waits for the wallpaper to show again.
        host.engine.onVisibilityChanged(false);
        host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
        assertEquals("58.0 604 -58.0", layout());
        host.engine.onVisibilityChanged(true);
        // Showing applies the last offset given while hidden, 0.5, which is the centre, so the pan
        // is 0.
        assertEquals("58.0 604 0.0", layout());
    }

    @Test
    public void aTapReachesTheStageAsATouchDownAndUp() throws Exception {
        start(false);
        List<String> touches = new ArrayList<>();
        host.onGl(stage -> {
            stage.getOnMotion().add(e -> touches.add((e.isStart() ? "down " : e.isEnd() ? "up " : "move ") + e.getX() + "," + e.getY()));
            return null;
        });
        host.engine.onCommand("android.wallpaper.tap", 100, 900, 0, null, false);
        // This empty job runs on the GL thread after the touches the tap queued, so they have
        // reached the listener when the list is read.
        host.onGl(stage -> null);
        assertEquals("[down 100.0,900.0, up 100.0,900.0]", touches.toString());
    }

    @Test
    public void hiddenPausesAndShownResumes() throws Exception {
        start(false);
        // Pausing is checked both on the engine and on the landscape, which stops playing.
        host.engine.onVisibilityChanged(false);
        assertTrue(host.engine.isPausedState());
        assertFalse(landscape().isPlay());
        host.engine.onVisibilityChanged(true);
        assertFalse(host.engine.isPausedState());
        assertTrue(landscape().isPlay());
    }

    @Test
    public void theLockScreenShowsTheLandscapeFullScreen() throws Exception {
        windowed();
        start(false);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard reports restricted input, the wallpaper counts as on the lock screen.
        // Hiding and showing again make the engine read that, so the layout is full screen even
        // though windowed was set.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        host.engine.onVisibilityChanged(false);
        host.engine.onVisibilityChanged(true);
        assertEquals("0.0 720 0.0", layout());
        // The surface is made again, then the user unlocks.
        host.engine.onSurfaceDestroyed(host.holder);
        host.engine.onSurfaceCreated(host.holder);
        host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBX_8888, 720, 1280);
        // This waits for the GL thread to take the new surface before unlocking, so the unlock is
        // not handled against a surface still being remade.
        host.onGl(stage -> null);
        shadowOf(keyguard).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Running the main looper delivers the USER_PRESENT broadcast. The engine then goes back
        // to its window with the pan at offset 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("58.0 604 58.0", layout());
    }

    @Test
    public void destroyDisposesWhatTheEngineMade() throws Exception {
        start(false);
        Stage stage = host.onGl(s -> s);
        Landscape landscape = landscape();
        // The engine registers one USER_PRESENT receiver, and destroying it must unregister that
        // receiver along with disposing the stage and landscape.
        assertEquals(1, userPresentReceivers());
        host.engine.onDestroy();
        assertNull(host.engine.getModel());
        assertNull(host.engine.getViewContainer());
        assertTrue(stage.isDisposed());
        assertTrue(landscape.isDisposed());
        assertEquals(0, userPresentReceivers());
    }

    private long userPresentReceivers() {
        // This counts the receivers registered on the application whose filter holds USER_PRESENT,
        // whoever registered them.
        return shadowOf((Application) app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction(Intent.ACTION_USER_PRESENT)).count();
    }

    @Test
    public void aHomeFollowingTheDeviceLocationAsksForTheBackgroundLocationPermission() throws Exception {
        lm.setGeoLocationEnabled(true);
        lm.apply();
        // Idling lets whatever apply posts to the main looper run before any engine starts, so
        // nothing from it lands during the preview check.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A preview gives no notice.
        start(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The preview host is destroyed here, since start replaces the host field and tearDown
        // only destroys the latest one.
        host.engine.onDestroy();
        start(false);
        // The notice is only asked for when the home follows the device location and background
        // location has not been granted, as in this test.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notice = shadowOf(notifications).getNotification(1);
        assertNotNull(notice);
        assertEquals("YoWindow Weather - Wallpaper", shadowOf(notice).getContentTitle());
        assertEquals("Location permission required", shadowOf(notice).getContentText());
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION", intent.getAction());
        assertEquals("yo.activity.WeatherActivity", intent.getComponent().getClassName());
    }

    @Test
    public void withoutAFixedHomeTheDeviceLocationIsTheHome() throws Exception {
        lm.setFixedHomeId(null);
        lm.setGeoLocationEnabled(true);
        lm.apply();
        // Background location is granted, so unlike the previous test no permission notice is
        // expected.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        android.location.Location oxford = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        oxford.setLatitude(51.75);
        oxford.setLongitude(-1.26);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, oxford);
        start(false);
        // The last known position has Oxford's coordinates from setUp, and the fixed home is set
        // from it once the wallpaper starts.
        assertEquals("gn:2640729", lm.getFixedHomeId());
        String name = host.onGl(stage -> ((TextLabel) find(stage, "locationName")).getText());
        assertEquals("Oxford", name);
    }
}

