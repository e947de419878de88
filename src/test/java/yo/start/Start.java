package yo.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.stage.input.EventStage;
import app.ui.overlay.OverlayContext;
import kit.core.widget.text.TextLabel;
import rs.lib.gl.GlView;
import rs.lib.gl.ui.UiComponent;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import scene.stage.Stage;
import task.core.NewTaskEvent;
import yo.activity.WeatherActivity;
import yo.lib.gl.stage.landscape.Landscape;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.WallpaperHost;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;

import common.base.AppRuntime;
import server.LocalServer;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

/**
 * The start command (README): Robolectric plays Android. It creates the Application named in the
 * manifest, then starts the component named by -Dstart (app: the Application alone) and prints what
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String component = System.getProperty("start", "app");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        if (component.equals("app")) {
            AppRuntime runtime = AppRuntime.getInstance();
            System.out.println("runtime is up: context=" + runtime.getContext().getPackageName()
                + ", main thread=" + runtime.isMainThread());
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            printLocations("restored", lm);
            LocalServer server = new LocalServer(0);
            server.start();
            YoServer.setUrl(server.getUrl());
            System.out.println("server setting: " + server.getUrl() + "; a minute passes");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            for (long end = System.currentTimeMillis() + 10000; lm.isIpLocationDetectTaskPending() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            printLocations("after IP detection", lm);
            server.stop();
        } else if (component.equals("main")) {
            startMain();
        } else if (component.equals("wallpaper")) {
            startWallpaper();
        }
    }

    private static void printLocations(String title, LocationManager lm) {
        String homeId = lm.resolveHomeId();
        LocationInfo home = LocationInfoCollection.geti().get(homeId);
        System.out.println(title + ": home=" + homeId + (home == null ? "" : " " + home.getName())
            + " (fixed " + lm.getFixedHomeId() + ", geo-location " + (lm.isGeoLocationEnabled() ? lm.getLastGeoLocationId() : "off")
            + ", IP " + (lm.getIpLocationInfo() == null ? null : lm.getIpLocationInfo().getLocationId()) + "), selected=" + lm.getSelectedId());
    }

    /**
     * main: the launcher activity with the home's weather from a LocalServer; a pull down, a tap
     * on the location label and one on the menu button; the display tree, texts and a screenshot.
     */
    private void startMain() throws Exception {
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> lm.getIpLocationInfo() != null);
        // The user makes the detected place home, as the location organizer lets him.
        lm.selectHomeLocation(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        lm.apply();
        printLocations("home chosen", lm);
        List<String> launches = new ArrayList<>();
        WeatherManager.geti().onNewTask.add(e -> {
            WeatherLoadTask task = (WeatherLoadTask) ((NewTaskEvent) e).getTask();
            launches.add(task.getRequest() + (task.getRequest().manual ? " (manual)" : ""));
        });
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, WeatherActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        View view = activity.findViewById(android.R.id.content);
        GlView glView = (GlView) ((android.view.ViewGroup) view).getChildAt(0);
        waitFor(() -> onGl(glView, stage -> find(stage, "landscape") != null && weather(stage).have));
        System.out.println("weather loads: " + launches);
        MomentWeather weather = onGl(glView, Start::weather);
        System.out.println("weather model: temperature " + weather.temperature.getValue() + ", sky " + weather.sky.toString().replace('\n', ' '));
        System.out.println("display tree:");
        String tree = onGl(glView, stage -> tree(stage, "", new StringBuilder()).toString());
        System.out.print(tree);
        System.out.println("visible texts: " + onGl(glView, stage -> texts(stage, new ArrayList<>())));

        float density = activity.getResources().getDisplayMetrics().density;
        launches.clear();
        float x = glView.getWidth() / 2f;
        swipe(glView, x, 200, x, 200 + 100 * density);
        waitFor(() -> !launches.isEmpty());
        System.out.println("pull down 100 dp: weather loads " + launches);
        launches.clear();
        swipe(glView, x, 200, x, 200 + 40 * density);
        System.out.println("pull down 40 dp: weather loads " + launches);

        float[] label = onGl(glView, stage -> center(find(stage, "locationLabel")));
        swipe(glView, label[0], label[1], label[0], label[1]);
        float[] menu = onGl(glView, stage -> center(find(stage, "menuButton")));
        swipe(glView, menu[0], menu[1], menu[0], menu[1]);
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        System.out.println("tap on the menu button: menu " + (popup != null && shadowOf(popup).isShowing() ? "open, " + popup.getMenu().size() + " entries" : "not open"));

        Bitmap bitmap = Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        view.getRootView().draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Runs on the GL thread, with its stage, and waits for the answer.
     */
    private static <T> T onGl(GlView glView, Function<Stage, T> f) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        glView.queueEvent(() -> {
            result.set(f.apply(EventStage.Companion.getCurrent()));
            done.countDown();
            return null;
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    /**
     * A touch from one point to another in ten moves; the same point is a tap.
     */
    private static void swipe(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        onGl((GlView) view, stage -> null);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static MomentWeather weather(Stage stage) {
        return ((OverlayContext) find(stage, "overlay")).getScreenContext().getModel().getWeatherModel().weather;
    }

    private static DisplayObject find(DisplayObject ob, String name) {
        if (name.equals(ob.name)) return ob;
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) {
                DisplayObject found = find(child, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static float[] center(DisplayObject ob) {
        UiComponent c = (UiComponent) ob;
        core.lib.base.geom.ScenePoint p = c.localToGlobal(new core.lib.base.geom.ScenePoint(c.getWidth() / 2, c.getHeight() / 2));
        return new float[]{p.getX(), p.getY()};
    }

    private static StringBuilder tree(DisplayObject ob, String indent, StringBuilder out) {
        out.append(indent).append(ob.name != null ? ob.name : ob.getClass().getSimpleName());
        if (!ob.isVisible()) out.append(" (hidden)");
        if (ob instanceof UiComponent) out.append(String.format(" %.0fx%.0f at %.0f,%.0f", ((UiComponent) ob).getWidth(), ((UiComponent) ob).getHeight(), ob.getX(), ob.getY()));
        if (ob instanceof TextLabel) out.append(" \"").append(((TextLabel) ob).getText()).append('"');
        out.append('\n');
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) tree(child, indent + "  ", out);
        }
        return out;
    }

    private static List<String> texts(DisplayObject ob, List<String> out) {
        if (!ob.isVisible()) return out;
        if (ob instanceof TextLabel && !((TextLabel) ob).getText().isEmpty()) out.add(((TextLabel) ob).getText());
        if (ob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) ob).getChildren()) texts(child, out);
        }
        return out;
    }

    /**
     * wallpaper: the live wallpaper service with the fixed home's weather from a LocalServer; an
     * engine on a 720 x 1280 surface, a swipe across the home screens, a tap, hidden and shown
     * again; the display tree and texts.
     */
    private void startWallpaper() throws Exception {
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> lm.getIpLocationInfo() != null);
        lm.selectHomeLocation(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        lm.apply();
        printLocations("home chosen", lm);
        // The user chose the windowed wallpaper in the settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("wallpaperWindowed", true).commit();
        WallpaperHost host = new WallpaperHost(false, 720, 1280);
        Wallpaper.WallpaperEngine engine = host.engine;
        waitFor(() -> engine.getModel() != null && host.onGl(stage -> find(stage, "landscape") != null && engine.getModel().getMomentModel().weather.have));
        MomentWeather weather = host.onGl(stage -> engine.getModel().getMomentModel().weather);
        System.out.println("weather model: temperature " + weather.temperature.getValue() + ", sky " + weather.sky.toString().replace('\n', ' '));
        System.out.println("display tree:");
        String tree = host.onGl(stage -> tree(stage, "", new StringBuilder()).toString());
        System.out.print(tree);
        System.out.println("visible texts: " + host.onGl(stage -> texts(stage, new ArrayList<>())));
        System.out.println("window: " + host.onGl(stage -> {
            Landscape l = (Landscape) find(stage, "landscape");
            return "yoStage at " + l.getYoStage().getX() + "," + l.getYoStage().getY() + ", landscape viewport " + l.getViewportWidth() + "x" + l.getViewportHeight();
        }));

        for (float offset : new float[]{0, 0.5f, 1}) {
            engine.onOffsetsChanged(offset, 0, 0.25f, 0, 0, 0);
            System.out.println("offset " + offset + ": landscape pan x=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).getView().getTransform().pan.getX()));
        }
        List<String> motions = new ArrayList<>();
        host.onGl(stage -> {
            stage.getOnMotion().add(e -> motions.add((e.isStart() ? "start" : e.isEnd() ? "end" : "move") + " at " + e.getX() + "," + e.getY()));
            return null;
        });
        engine.onCommand("android.wallpaper.tap", 360, 900, 0, null, false);
        host.onGl(stage -> null);
        System.out.println("tap at 360,900: the stage got " + motions);
        engine.onVisibilityChanged(false);
        System.out.println("hidden: paused=" + engine.isPausedState() + ", landscape playing=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).isPlay()));
        engine.onVisibilityChanged(true);
        System.out.println("shown: paused=" + engine.isPausedState() + ", landscape playing=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).isPlay()));
        engine.onDestroy();
        System.out.println("destroyed: model=" + engine.getModel() + ", view=" + engine.getViewContainer());
        server.stop();
    }
}
