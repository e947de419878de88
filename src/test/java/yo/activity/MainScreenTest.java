/*
 * Drives the main weather activity under Robolectric and checks what its GL stage shows and how it
 * answers touches. setUp points the weather server at a local server, registers listeners that
 * collect the weather tasks, adds two locations and makes London the home. Each test then calls
 * start, which builds the activity and waits until the stage holds a landscape and the screen
 * model has weather. Stage queries go through onGl, which runs a function on the GL thread and
 * blocks up to ten seconds for its result; find and texts walk the display tree. tearDown destroys
 * the activity and waits for every collected task to finish before removing the listeners and
 * stopping the server.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.wallpaper.WallpaperHost.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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
import org.robolectric.shadows.ShadowPopupMenu;

import app.screen.ScreenContext;
import app.stage.input.EventStage;
import app.ui.overlay.LocationLabel;
import app.ui.overlay.OverlayContext;
import core.lib.base.geom.ScenePoint;
import kit.core.display.event.SignalListener;
import kit.core.widget.text.TextLabel;
import rs.lib.gl.GlView;
import rs.lib.gl.ui.UiComponent;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import scene.stage.Stage;
import server.LocalServer;
import task.core.NewTaskEvent;
import task.core.Task;
import task.core.TaskEvent;
import yo.host.Host;
import yo.host.options.general.SettingsFlags;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The main screen as the launcher starts it, home London, its weather from the local server; the
 * user's touches go to the GL view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private LocalServer server;
    private LocationManager lm;
    private ActivityController<WeatherActivity> controller;
    private GlView glView;
    /**
     * Every save and load task seen during a test, so tearDown can wait until all of them have
     * finished before the server stops.
     */
    private final List<Task> tasks = new ArrayList<>();
    /**
     * Only the loads whose request is marked manual, which the pull-to-refresh test counts.
     */
    private final List<WeatherLoadTask> manualLoads = new ArrayList<>();
    private final SignalListener onSave = e -> tasks.add(((TaskEvent) e).getTask());
    /**
     * Each new weather-manager task is cast to WeatherLoadTask, so any other task type reaching
     * this listener would throw ClassCastException.
     */
    private final SignalListener onLoad = e -> {
        WeatherLoadTask task = (WeatherLoadTask) ((NewTaskEvent) e).getTask();
        tasks.add(task);
        if (task.getRequest().manual) manualLoads.add(task);
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is why the URL is read from the server
        // after start rather than fixed.
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        // Both listeners are added before lm.apply below, so any load that selecting the home
        // triggers is already collected.
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(onSave);
        WeatherManager.geti().onNewTask.add(onLoad);
        put("2643743", "London", 51.51, -0.13);
        put("2640729", "Oxford", 51.75, -1.26);
        lm = Host.getInstance().getModel().getLocationManager();
        lm.selectHomeLocation(LocationInfoCollection.geti().get("gn:2643743"));
        lm.apply();
    }

    @After
    public void tearDown() {
        // Every test in this class calls start, so controller is set here; a test that restarts
        // has replaced it, and only the last activity is destroyed.
        controller.pause().stop().destroy();
        // Polls until each collected task reports finished, so no load or save is still running
        // when the server is stopped.
        waitFor(() -> tasks.stream().allMatch(Task::isFinished));
        WeatherManager.geti().getCache().onSaveTaskLaunch.remove(onSave);
        WeatherManager.geti().onNewTask.remove(onLoad);
        server.stop();
    }

    /**
     * Registers a server location from JSON with time zone 0 in the shared location collection, so
     * later lookups and selections by its id resolve without a network request.
     */
    public static void put(String id, String name, double latitude, double longitude) throws Exception {
        ServerLocationInfo info = new ServerLocationInfo();
        info.readJson(new JSONObject().put("id", id).put("name", name).put("timeZone", 0).put("latitude", latitude).put("longitude", longitude));
        LocationInfoCollection.geti().put(new LocationInfo(info));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(WeatherActivity.class, intent).setup();
        // The GL view is taken as the first child of the activity's content frame.
        glView = (GlView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Both conditions are needed: the landscape node appears in the stage, and the weather
        // model reports weather, so no test starts before the first load has arrived.
        waitFor(() -> onGl(glView, stage -> find(stage, "landscape") != null && screen(stage).getModel().getWeatherModel().weather.have));
    }

    private void start() {
        start(WeatherActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void showsTheLandscapeAndTheNameOfTheSelectedLocation() {
        start();
        Landscape landscape = onGl(glView, stage -> (Landscape) find(stage, "landscape"));
        assertEquals(Host.getInstance().getModel().getLandscapeIdForLocation(Location.ID_HOME), landscape.info.getId());
        assertEquals(glView.getWidth(), landscape.getViewportWidth());
        assertEquals("London", text("locationLabel"));

        lm.selectLocation("gn:2640729");
        lm.apply();
        // The label changes asynchronously after apply, so it is polled rather than read at once.
        waitFor(() -> "Oxford".equals(text("locationLabel")));
        assertEquals("Oxford", text("locationLabel"));
        // The rain notification names the home by its id: the home is shown.
        controller.newIntent(WeatherActivity.createIntent(RuntimeEnvironment.getApplication()).putExtra("locationId", "gn:2643743"));
        // Opening with the home's own location id selects Location.ID_HOME rather than the plain
        // id "gn:2643743".
        assertEquals(Location.ID_HOME, lm.getSelectedId());
        waitFor(() -> "London".equals(text("locationLabel")));
        assertEquals("London", text("locationLabel"));
    }

    @Test
    public void tapOnTheLabelDispatchesItsPress() {
        start();
        List<Object> presses = new ArrayList<>();
        onGl(glView, stage -> {
            ((LocationLabel) find(stage, "locationLabel")).onPress.add(e -> presses.add("press"));
            return null;
        });
        // Global stage coordinates of the label's middle, used directly as touch coordinates on
        // the GL view.
        float[] label = center("locationLabel");
        // Dragged off the label before release: no press.
        touch(label[0], label[1], label[0], label[1] + 100);
        assertEquals(0, presses.size());
        touch(label[0], label[1], label[0], label[1]);
        assertEquals(1, presses.size());
    }

    @Test
    public void rainChanceFollowsTheWeatherModel() throws Exception {
        start();
        // The mode picks the word ("rain" gives Rain, "snow" gives Snow) and the probability gives
        // the percent, e.g. 0.35 gives 35%; a missing probability or mode 'no' hides the view.
        assertEquals("Rain chance 35%", rainChance("{sky:{precipitation:{mode:'rain',probability:{value:0.35}}}}"));
        assertEquals("Snow chance 80%", rainChance("{sky:{precipitation:{mode:'snow',probability:{value:0.8}}}}"));
        assertEquals("hidden", rainChance("{sky:{precipitation:{mode:'rain'}}}"));
        assertEquals("hidden", rainChance("{sky:{precipitation:{mode:'no',probability:{value:0.1}}}}"));
    }

    @Test
    public void pullPast60DpReloadsTheWeatherAndAShorterOneDoesNot() {
        start();
        // The indicator rests just above the top edge.
        BooleanSupplier atRest = () -> onGl(glView, stage -> {
            UiComponent indicator = (UiComponent) find(stage, "ButtonBackground");
            return indicator.getY() == -indicator.getHeight() / 2;
        });
        waitFor(atRest);
        assertTrue(atRest.getAsBoolean());
        float x = glView.getWidth() / 2f;
        // Pixels per dp: at density 2, the 61 dp pull moves from y 100 to 222 and the 59 dp pull
        // only to 218, one on each side of the 60 dp threshold.
        float dp = glView.getResources().getDisplayMetrics().density;
        touch(x, 100, x, 100 + 61 * dp);
        waitFor(() -> !manualLoads.isEmpty());
        assertEquals(1, manualLoads.size());
        assertEquals("gn:2643743", manualLoads.get(0).getRequest().getLocationId());
        // Checked without polling, because touch has already drained the GL queue and the main
        // looper.
        touch(x, 100, x, 100 + 59 * dp);
        assertEquals(1, manualLoads.size());
    }

    @Test
    public void menuButtonBadgesAnUnseenUpdateAndOpensTheMenu() throws Exception {
        // The update flag is written before start so the activity sees it when it is created and
        // badges the menu button.
        RuntimeEnvironment.getApplication().getSharedPreferences("remoteConfig", 0).edit()
            .putBoolean("updateAvailable", true).putString("updateKey", "2.0").commit();
        start();
        assertTrue(badge());
        float[] button = center("menuButton");
        touch(button[0], button[1], button[0], button[1]);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // Opening the menu both clears the badge and records the update key "2.0" as seen.
        assertFalse(badge());
        assertTrue(SettingsFlags.isSeen("2.0"));
        // The open menu hides the rain chance.
        assertEquals("hidden", rainChance("{sky:{precipitation:{mode:'rain',probability:{value:0.35}}}}"));

        // The seen flag persists across a fresh activity, so the second start shows no badge.
        controller.pause().stop().destroy();
        start();
        assertFalse(badge());
    }

    /**
     * The badge is read as the highlighted state of the menu button's default skin.
     */
    private boolean badge() {
        return onGl(glView, stage -> ((UiComponent) find(stage, "menuButton")).getDefaultSkin().isHighlighted());
    }

    /**
     * org.json accepts the unquoted keys and single-quoted strings used by the callers; the parsed
     * weather is set on the screen model and the view is read in the same GL call.
     */
    private String rainChance(String json) throws Exception {
        MomentWeather weather = new MomentWeather();
        weather.readJson(new JSONObject(json));
        return onGl(glView, stage -> {
            screen(stage).getModel().setWeather(weather);
            DisplayObject view = find(stage, "precipitationChance");
            // A hidden view yields "hidden"; otherwise its visible label texts joined in tree
            // order, e.g. "Rain chance 35%".
            return view.isVisible() ? String.join("", texts(view, new ArrayList<>())) : "hidden";
        });
    }

    private static ScreenContext screen(Stage stage) {
        // The screen context is reached through the stage node named "overlay".
        return ((OverlayContext) find(stage, "overlay")).getScreenContext();
    }

    private String text(String name) {
        return onGl(glView, stage -> String.join("", texts(find(stage, name), new ArrayList<>())));
    }

    private float[] center(String name) {
        return onGl(glView, stage -> {
            UiComponent c = (UiComponent) find(stage, name);
            // The centre is mapped from the component's local space to stage space.
            ScenePoint p = c.localToGlobal(new ScenePoint(c.getWidth() / 2, c.getHeight() / 2));
            return new float[]{p.getX(), p.getY()};
        });
    }

    /**
     * A finger down at one point, moved in ten steps to the other, and up.
     */
    private void touch(float x0, float y0, float x1, float y1) {
        // Move events are 16 ms apart and the up comes at 200 ms, all sharing one down time as a
        // single gesture.
        long down = SystemClock.uptimeMillis();
        glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // With equal start and end the loop is skipped, giving a plain tap; from y 100 to 200 the
        // moves go to 110, 120, … 200.
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            glView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        // An empty GL round trip waits until the GL thread has handled the queued touch events,
        // then idling the main looper runs anything they posted there.
        onGl(glView, stage -> null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The result is handed over in an AtomicReference so the calling thread sees the value set on
     * the GL thread. The latch is counted down in finally, so an exception in f ends the wait at
     * once and null is returned; a wait past ten seconds fails the assertion.
     */
    public static <T> T onGl(GlView glView, Function<Stage, T> f) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        glView.queueEvent(() -> {
            try {
                result.set(f.apply(EventStage.Companion.getCurrent()));
            } finally {
                done.countDown();
            }
            return null;
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /**
     * Depth-first, parent before children, matching the node's name or its class's simple name;
     * the first match wins and null means none.
     */
    public static DisplayObject find(DisplayObject ob, String name) {
        if (name.equals(ob.name) || name.equals(ob.getClass().getSimpleName())) return ob;
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) {
                DisplayObject found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static List<String> texts(DisplayObject ob, List<String> out) {
        // An invisible node stops the walk there, so text inside a hidden subtree is left out even
        // when the child itself is visible.
        if (!ob.isVisible()) return out;
        // Empty texts are skipped so they add nothing to the joined result.
        if (ob instanceof TextLabel && !((TextLabel) ob).getText().isEmpty()) out.add(((TextLabel) ob).getText());
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) texts(child, out);
        }
        return out;
    }
}
