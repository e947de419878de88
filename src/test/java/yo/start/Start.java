package yo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import common.base.AppRuntime;
import server.LocalServer;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.radar.RadarActivity;
import yo.radar.model.Period;
import yo.radar.model.TileOverlayController;
import yo.radar.model.TileOverlayWrapper;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCellsBar;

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
        }
        if (component.equals("radar")) {
            radar();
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
     * The radar of the home location (the IP-detected London) against the local server: waits for
     * the moments, tiles and weather strip, scrubs the timeline from its end to its start, and prints
     * the screenshot, the visible texts and the overlay moments.
     */
    private static void radar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        RadarActivity.setServer(context, server.getUrl() + "/radar/", LocalServer.RADAR_USER, LocalServer.RADAR_PASSWORD);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        LocationInfoDownloadTask detect = lm.startIpLocationDetectTask();
        idleUntil(detect::isFinished);
        lm.selectLocation(Location.ID_HOME, true);
        Intent intent = RadarActivity.createIntent(context);
        System.out.println("menu intent: " + intent.getExtras());
        Activity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        idleUntil(() -> activity.findViewById(R.id.progress_bar) == null && bar.getSeekBar().getWeatheCellsBar().getChildCount() > 0 && tilesLoaded());
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map ->
            System.out.println("map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom));
        shadowOf(Looper.getMainLooper()).idle();
        printRadar(activity, "loaded");
        SeekBar track = bar.getSeekBar().getSeekBar();
        int[] at = new int[2];
        track.getLocationOnScreen(at);
        float y = at[1] + track.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + track.getWidth() - 1, y, 0));
        for (int i = 1; i <= 4; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, at[0] + track.getWidth() * (1 - i / 4f), y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            TextView badge = activity.findViewById(R.id.portrait_time_badge);
            System.out.println("scrubbed to " + (100 - i * 25) + "%: badge " + badge.getText() + ", shown " + shownMoments(activity));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, at[0], y, 0));
        idleUntil(() -> activity.findViewById(R.id.progress_bar) == null && tilesLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printRadar(activity, "scrubbed");
        activity.findViewById(R.id.buy_button).performClick();
        System.out.println("Get Full Version clicked: purchased=" + Host.getInstance().getModel().getLicenseInfo().isPurchased());
        server.stop();
    }

    private static void printRadar(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/radar-" + name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + ": screenshot " + file);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(name + ": visible texts " + texts);
        List<String> icons = new ArrayList<>();
        WeatherCellsBar strip = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getSeekBar().getWeatheCellsBar();
        for (int i = 0; i < strip.getChildCount(); i++) {
            Drawable icon = ((ImageView) strip.getChildAt(i)).getDrawable();
            icons.add(icon == null ? "-" : activity.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
        }
        System.out.println(name + ": weather strip " + icons);
        System.out.println(name + ": overlay moments (* shown) " + shownMoments(activity));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * The moments of the radar overlays, GMT, the shown one starred.
     */
    private static String shownMoments(Activity activity) throws Exception {
        Object controller = field(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("radar"), "tileController");
        Map<?, ?> overlays = (Map<?, ?>) field(controller, "overlays");
        StringBuilder text = new StringBuilder();
        for (Period moment : ((TileOverlayController) controller).getMoments()) {
            TileOverlayWrapper overlay = (TileOverlayWrapper) overlays.get(moment.toString());
            text.append(overlay != null && overlay.isVisible() ? " *" : " ").append(TimeLineSeekBar.formatLabel(moment.getTimestamp())).append(moment.isNow ? "(now)" : "");
        }
        return text.toString().trim();
    }

    private static boolean tilesLoaded() {
        boolean[] loading = new boolean[1];
        TileCacheImpl.getInstance().removeIf(data -> (loading[0] |= data != null && data.isLoading()) && false);
        return !loading[0];
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
