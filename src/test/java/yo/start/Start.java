package yo.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import common.base.AppRuntime;
import server.LocalServer;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import task.core.Task;
import task.core.TaskEvent;
import yo.app.R;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import static yo.lib.model.location.LocationManagerTest.waitFor;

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
        if (component.equals("locations")) {
            startLocations();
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
     * The user has picked London, Moscow and New York and made Moscow a favourite; the organizer
     * lists them with their weather from a LocalServer; then the user taps London.
     */
    private static void startLocations() throws Exception {
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        List<Task> saves = new ArrayList<>();
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(e -> saves.add(((TaskEvent) e).getTask()));
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        for (String id : new String[]{"gn:2643743", "gn:524901", "gn:5128581"}) {
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), lm);
            task.start();
            waitFor(task::isFinished);
            lm.selectLocation(id);
        }
        lm.setFavoriteLocation("gn:524901", true);
        lm.apply();
        System.out.println("recent locations: " + lm.getRecentLocations() + ", selected=" + lm.getSelectedId());
        Activity activity = Robolectric.buildActivity(LocationOrganizerActivity.class, LocationOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The icon loader hands its results over after a delay on the clock, so the clock runs too.
        for (long end = System.currentTimeMillis() + 10000; !rowsShown(list) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(activity.getTitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView icon = row.findViewById(R.id.icon);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText() + "  " + ((TextView) row.findViewById(R.id.temperature)).getText()
                + "  icon " + icon.getDrawable().getIntrinsicWidth() + "x" + icon.getDrawable().getIntrinsicHeight());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/locations.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        int row = lm.getRecentLocations().indexOf("gn:2643743");
        System.out.println("tap row " + row + ": " + ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText());
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("selected=" + lm.getSelectedId() + ", organizer finishing=" + activity.isFinishing());
        waitFor(() -> saves.stream().allMatch(Task::isFinished));
        server.stop();
    }

    private static boolean rowsShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null) return false;
        }
        return list.getChildCount() == list.getAdapter().getCount();
    }
}
