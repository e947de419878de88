/*
 * Runs one scenario of the app under Robolectric, picked by the start system property ("app" when
 * absent), and reports what it shows on standard output, with screenshots written under target.
 * Each scenario that needs data starts a LocalServer on a free port, points YoServer at it and
 * stops it at its end. Waits drain the main looper, often also advancing its clock, between
 * checks, since location detection, weather loads and tile downloads finish on other threads and
 * deliver through the looper. Shared helpers print a stage's display tree, a view hierarchy's
 * texts, an organizer's groups and the radar's overlay moments, reading state inside activities by
 * reflection through RadarScreenTest.field.
 */
package yo.start;

import static org.robolectric.Shadows.shadowOf;
import static yo.activity.MainScreenTest.find;
import static yo.activity.MainScreenTest.onGl;
import static yo.activity.MainScreenTest.texts;
import static yo.radar.RadarScreenTest.field;
import static yo.wallpaper.WallpaperHost.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.externalstorage.ExternalStorageProvider;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ui.overlay.OverlayContext;
import common.base.AppRuntime;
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
import yo.activity.LandscapeEditorActivity;
import yo.activity.LandscapeEditorTest;
import yo.activity.WeatherActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerTest;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.radar.RadarActivity;
import yo.radar.model.Period;
import yo.radar.model.TileOverlayController;
import yo.radar.model.TileOverlayWrapper;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCellsBar;
import yo.valdero.core.editor.CropImageView;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.WallpaperHost;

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
        // Android log output goes to standard output, interleaved with the scenario's prints.
        ShadowLog.stream = System.out;
        String component = System.getProperty("start", "app");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // Only app and main are chained; the later checks are separate, but since the names differ
        // at most one scenario runs, and an unknown name runs none after the Application line.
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
            // A minute of looper time lets tasks posted with delays run before the detection is
            // polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Polls for at most ten seconds of wall time and then prints whatever was found;
            // unlike waitFor it does not fail on timeout.
            for (long end = System.currentTimeMillis() + 10000; lm.isIpLocationDetectTaskPending() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            printLocations("after IP detection", lm);
            server.stop();
        } else if (component.equals("main")) {
            startMain();
        }
        if (component.equals("locations")) {
            startLocations();
        }
        if (component.equals("wallpaper")) {
            startWallpaper();
        }
        if (component.equals("rain")) {
            rain();
        }
        if (component.equals("radar")) {
            radar();
        }
        if (component.equals("landscapes")) {
            landscapes(System.getProperty("action"), System.getProperty("file"));
        }
        if (component.equals("editor")) {
            editor(System.getProperty("photo"), System.getProperty("action"));
        }
    }

    private static void printLocations(String title, LocationManager lm) {
        // home is null when the collection has no info for the resolved id; the name is then left
        // out.
        String homeId = lm.resolveHomeId();
        LocationInfo home = LocationInfoCollection.geti().get(homeId);
        // The geo-location part prints its last id or off; the IP part prints null until an IP
        // location is known.
        System.out.println(title + ": home=" + homeId + (home == null ? "" : " " + home.getName())
            + " (fixed " + lm.getFixedHomeId() + ", geo-location " + (lm.isGeoLocationEnabled() ? lm.getLastGeoLocationId() : "off")
            + ", IP " + (lm.getIpLocationInfo() == null ? null : lm.getIpLocationInfo().getLocationId()) + "), selected=" + lm.getSelectedId());
    }

    /**
     * Points the server setting at a LocalServer; once the host has detected the home by IP, the user
     * makes that place home, as the location organizer lets him.
     */
    private static LocalServer homeFromIpDetection() throws Exception {
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // This waitFor is WallpaperHost's; it polls until the IP location info has arrived.
        waitFor(() -> lm.getIpLocationInfo() != null);
        lm.selectHomeLocation(LocationInfoCollection.geti().get(lm.resolveHomeId()));
        lm.apply();
        printLocations("home chosen", lm);
        // The server is left running for the scenario, which stops it.
        return server;
    }

    /**
     * main: the launcher activity with the home's weather from a LocalServer; a pull down, a tap
     * on the location label and one on the menu button; the display tree, texts and a screenshot.
     */
    private void startMain() throws Exception {
        LocalServer server = homeFromIpDetection();
        List<String> launches = new ArrayList<>();
        // Records each weather load the manager launches, marked (manual) when its request says
        // so, to show which gestures start a load.
        WeatherManager.geti().onNewTask.add(e -> {
            WeatherLoadTask task = (WeatherLoadTask) ((NewTaskEvent) e).getTask();
            launches.add(task.getRequest() + (task.getRequest().manual ? " (manual)" : ""));
        });
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, WeatherActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        View view = activity.findViewById(android.R.id.content);
        // The GlView is the content view's first child.
        GlView glView = (GlView) ((android.view.ViewGroup) view).getChildAt(0);
        // The landscape node and loaded weather must both exist before anything is printed.
        waitFor(() -> onGl(glView, stage -> find(stage, "landscape") != null && weather(stage).have));
        System.out.println("weather loads: " + launches);
        MomentWeather weather = onGl(glView, Start::weather);
        System.out.println("weather model: temperature " + weather.temperature.getValue() + ", sky " + weather.sky.toString().replace('\n', ' '));
        System.out.println("display tree:");
        String tree = onGl(glView, stage -> tree(stage, "", new StringBuilder()).toString());
        System.out.print(tree);
        System.out.println("visible texts: " + onGl(glView, stage -> texts(stage, new ArrayList<>())));

        // Pull distances are in dp; e.g. at density 2, 100 dp is a 200 px drag.
        float density = activity.getResources().getDisplayMetrics().density;
        launches.clear();
        float x = glView.getWidth() / 2f;
        swipe(glView, x, 200, x, 200 + 100 * density);
        waitFor(() -> !launches.isEmpty());
        System.out.println("pull down 100 dp: weather loads " + launches);
        launches.clear();
        // Unlike the 100 dp pull, this one is not waited for: the list printed is whatever was
        // launched while swipe ran.
        swipe(glView, x, 200, x, 200 + 40 * density);
        System.out.println("pull down 40 dp: weather loads " + launches);

        // The centre is computed on the GL thread in stage coordinates.
        float[] label = onGl(glView, stage -> center(find(stage, "locationLabel")));
        // Equal start and end points make swipe send a tap.
        swipe(glView, label[0], label[1], label[0], label[1]);
        float[] menu = onGl(glView, stage -> center(find(stage, "menuButton")));
        swipe(glView, menu[0], menu[1], menu[0], menu[1]);
        // The popup opens through the looper, so the wait lasts until one is recorded.
        waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        System.out.println("tap on the menu button: menu " + (popup != null && shadowOf(popup).isShowing() ? "open, " + popup.getMenu().size() + " entries" : "not open"));

        Bitmap bitmap = Bitmap.createBitmap(view.getRootView().getWidth(), view.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        // The whole root view is drawn into an ARGB bitmap, written below as a PNG.
        view.getRootView().draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Runs on the GL thread, with its stage, and waits for the answer.
     */
    /**
     * A touch from one point to another in ten moves; the same point is a tap.
     */
    private static void swipe(View view, float x0, float y0, float x1, float y1) throws InterruptedException {
        // Moves are spaced 16 ms apart and interpolated linearly, e.g. move 5 is at the midpoint;
        // equal points send no move, and the up comes 200 ms after the down.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x1, y1, 0));
        // An empty onGl round trip precedes 50 steps of 10 ms looper time (500 ms in all) with
        // short sleeps, so both threads get to handle the gesture.
        onGl((GlView) view, stage -> null);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    private static MomentWeather weather(Stage stage) {
        // The weather is reached through the overlay node's screen context and its model.
        return ((OverlayContext) find(stage, "overlay")).getScreenContext().getModel().getWeatherModel().weather;
    }

    private static float[] center(DisplayObject ob) {
        UiComponent c = (UiComponent) ob;
        // The component's centre, converted from its own coordinates to the stage's.
        core.lib.base.geom.ScenePoint p = c.localToGlobal(new core.lib.base.geom.ScenePoint(c.getWidth() / 2, c.getHeight() / 2));
        return new float[]{p.getX(), p.getY()};
    }

    private static StringBuilder tree(DisplayObject ob, String indent, StringBuilder out) {
        // One line per node, indented two spaces per depth: the name or class, (hidden), size and
        // position rounded for UI components, and quoted text for labels; containers recurse into
        // their children.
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

    /**
     * The user has picked London, Moscow and New York and made Moscow a favourite; the organizer
     * lists them with their weather from a LocalServer; then the user taps London.
     */
    private static void startLocations() throws Exception {
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        List<Task> saves = new ArrayList<>();
        // Save tasks are collected so the end can wait for them before the server stops.
        WeatherManager.geti().getCache().onSaveTaskLaunch.add(e -> saves.add(((TaskEvent) e).getTask()));
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // Each location's info is downloaded before it is selected; the selection order builds the
        // recent list the organizer shows.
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
        // One line per row shown: name, temperature and the icon's intrinsic size.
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
        // The row is found by its index in the recent list, so the list's rows are taken to follow
        // that order.
        int row = lm.getRecentLocations().indexOf("gn:2643743");
        System.out.println("tap row " + row + ": " + ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText());
        // The index serves as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("selected=" + lm.getSelectedId() + ", organizer finishing=" + activity.isFinishing());
        // The server stays up until every recorded save task has finished.
        waitFor(() -> saves.stream().allMatch(Task::isFinished));
        server.stop();
    }

    /**
     * True once every child row has an icon and there are as many child rows as adapter items; an
     * empty list over an empty adapter counts as shown.
     */
    private static boolean rowsShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null) return false;
        }
        return list.getChildCount() == list.getAdapter().getCount();
    }

    /**
     * The landscape organizer as the menu opens it, for the home location found by IP detection,
     * with the device's external storage over a temporary folder. action: import (the landscape
     * file, or a sample), delete (the file, or a sample, put in the folder the user grants),
     * restore (the folder, or a sample backup in the app's backup layout).
     */
    private static void landscapes(String action, String file) throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        // The temporary folder becomes the device's external storage, so the picker answers below
        // name paths inside it.
        LandscapeOrganizerTest.installStorage(storage);
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        LandscapeOrganizerTest.waitFor(() -> lm.getIpLocationInfo() != null);
        printLocations("organizer opened for", lm);
        LandscapeOrganizerActivity activity = openOrganizer();
        File landscape = file != null ? new File(file) : null;
        // Import: the file or a sample goes to Download, the picker is answered with its document
        // URI and then with the Landscapes folder's tree URI; the organizer finishes with the
        // opened landscape as its result and is opened again to show the outcome.
        if ("import".equals(action)) {
            landscape = copyOrSample(landscape, new File(storage, "Download"), "Sample");
            LandscapeOrganizerTest.click(activity, "Import a file");
            answer(activity, ExternalStorageProvider.documentUri("Download/" + landscape.getName()));
            // The folder must exist before its tree URI is given.
            new File(storage, "Landscapes").mkdirs();
            answer(activity, ExternalStorageProvider.treeUri("Landscapes"));
            LandscapeOrganizerTest.waitFor(activity::isFinishing);
            System.out.println("imported and opened: " + shadowOf(activity).getResultIntent().getData());
            System.out.println("landscape of the home location: " + Host.getInstance().getModel().getLandscapeIdForLocation(lm.resolveHomeId()));
            activity = openOrganizer();
        } else if ("delete".equals(action) || "restore".equals(action)) {
            // A separate variable because activity is reassigned above, while the lambdas below
            // need one that never changes.
            LandscapeOrganizerActivity organizer = activity;
            if ("delete".equals(action)) {
                landscape = copyOrSample(landscape, new File(storage, "Landscapes/my"), "Hill");
            } else if (landscape == null) {
                // Without a file, a Backup folder gets two sample landscapes in two subfolders,
                // laid out as the app's backups are.
                landscape = new File(storage, "Backup");
                LandscapeOrganizerTest.writeLandscape(new File(landscape, "YoWindow/my/Hill.yla"), "Hill");
                LandscapeOrganizerTest.writeLandscape(new File(landscape, "YoWindow/landscape/Lake.yla"), "Lake");
            } else {
                // A given folder is copied under the storage root with the same name. Files.walk
                // yields the root first, so each directory exists before its contents; the root
                // relativizes to an empty path and so maps to the new folder itself. Files.copy
                // throws if a target already exists.
                Path from = landscape.toPath();
                landscape = new File(storage, landscape.getName());
                try (Stream<Path> paths = Files.walk(from)) {
                    for (Path path : (Iterable<Path>) paths::iterator) Files.copy(path, landscape.toPath().resolve(from.relativize(path).toString()));
                }
            }
            new File(storage, "Landscapes").mkdirs();
            LandscapeOrganizerTest.click(organizer, "Choose a folder for landscapes");
            answer(organizer, ExternalStorageProvider.treeUri("Landscapes"));
            // The author group must finish loading before either action.
            LandscapeGroup author = LandscapeOrganizerTest.findGroup(organizer, "author");
            LandscapeOrganizerTest.waitFor(() -> !author.loading);
            if ("delete".equals(action)) {
                // The item is found by its name, the file name without .yla.
                String name = landscape.getName().replace(".yla", "");
                LandscapeOrganizerTest.waitFor(() -> !author.items.isEmpty());
                // Clicks the view whose text is the group's title followed by " +".
                LandscapeOrganizerTest.click(organizer, author.title + " +");
                LandscapeOrganizerTest.find(organizer.getWindow().getDecorView(), name).performLongClick();
                LandscapeOrganizerTest.click(organizer, "Delete");
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The confirmation dialog's message and positive button text are printed before it
                // is confirmed.
                System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                LandscapeOrganizerTest.waitFor(author.items::isEmpty);
                // Reports whether the file itself is gone once the item has left the group.
                System.out.println("deleted " + name + ": file " + (landscape.exists() ? "still there" : "gone"));
            } else {
                LandscapeOrganizerTest.click(organizer, "Restore a folder");
                answer(organizer, ExternalStorageProvider.treeUri(landscape.getName()));
                // The restore reports through a toast; after it, the author group and the recent
                // group, if there is one, must finish loading.
                LandscapeOrganizerTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                LandscapeOrganizerTest.waitFor(() -> !author.loading && (LandscapeOrganizerTest.findGroup(organizer, "recent") == null || !LandscapeOrganizerTest.findGroup(organizer, "recent").loading));
            }
            printOrganizer(organizer);
        }
        server.stop();
    }

    private static File copyOrSample(File landscape, File dir, String sample) throws Exception {
        // With no file, a sample named after the sample argument is written in dir; otherwise dir
        // is created and the file copied into it, which throws if that name is already there.
        if (landscape == null) return LandscapeOrganizerTest.writeLandscape(new File(dir, sample + ".yla"), sample);
        dir.mkdirs();
        return Files.copy(landscape.toPath(), new File(dir, landscape.getName()).toPath()).toFile();
    }

    private static LandscapeOrganizerActivity openOrganizer() {
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
            LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Ready when no category is loading and the showcase_mountains group is present.
        LandscapeOrganizerTest.waitFor(() -> {
            for (LandscapeGroup group : activity.getRepository().getCategories().getValue()) {
                if (group.loading) return false;
            }
            return LandscapeOrganizerTest.findGroup(activity, "showcase_mountains") != null;
        });
        printOrganizer(activity);
        return activity;
    }

    /**
     * The device answers the picker the activity started last.
     */
    private static void answer(Activity activity, Uri uri) {
        // Takes the next activity started for a result, which also removes it from the recorded
        // list, and delivers RESULT_OK with the URI as data, as the picker would; the looper then
        // runs the response.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("started " + started.intent.getAction() + " (request " + started.requestCode + "), answered " + uri);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printOrganizer(LandscapeOrganizerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("organizer shows:");
        printTexts(activity.getWindow().getDecorView());
        System.out.println("groups:");
        for (LandscapeGroup group : activity.getRepository().getCategories().getValue()) {
            System.out.println("  " + group.id + " \"" + group.title + "\"" + (group.collapsed ? " (collapsed)" : "") + ": " + group.items.size() + " items");
            for (LandscapeItem item : group.items) {
                System.out.println("    " + item.name + (item.selected ? " (selected)" : "") + ", id " + item.id + ", thumbnail " + item.thumbnailUrl);
            }
        }
    }

    private static void printTexts(View view) {
        // Only visible views and their subtrees are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // A Button is a TextView too, so it is checked first to get the bracketed form, with ",
        // disabled" when disabled.
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + (view.isEnabled() ? "]" : ", disabled]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts inside a parent with click listeners are indented six spaces, others two.
            System.out.println((((View) view.getParent()).hasOnClickListeners() ? "      " : "  ") + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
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
        // Radar requests go to the LocalServer's /radar/ path with its own radar user and
        // password.
        RadarActivity.setServer(context, server.getUrl() + "/radar/", LocalServer.RADAR_USER, LocalServer.RADAR_PASSWORD);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // Detection is started directly and waited for; then Location.ID_HOME is selected before
        // the radar intent is built.
        LocationInfoDownloadTask detect = lm.startIpLocationDetectTask();
        idleUntil(detect::isFinished);
        lm.selectLocation(Location.ID_HOME, true);
        Intent intent = RadarActivity.createIntent(context);
        System.out.println("menu intent: " + intent.getExtras());
        Activity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        // Loaded means the progress bar is gone, the weather strip has cells and no tile is
        // loading.
        idleUntil(() -> activity.findViewById(R.id.progress_bar) == null && bar.getSeekBar().getWeatherCellsBar().getChildCount() > 0 && tilesLoaded());
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map ->
            System.out.println("map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom));
        // getMapAsync delivers through the looper, so idling prints the camera.
        shadowOf(Looper.getMainLooper()).idle();
        printRadar(activity, "loaded");
        SeekBar track = bar.getSeekBar().getSeekBar();
        int[] at = new int[2];
        track.getLocationOnScreen(at);
        float y = at[1] + track.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The drag starts one pixel inside the track's right end.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + track.getWidth() - 1, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves 100 ms apart to 75, 50, 25 and 0 percent of the track's width; after
            // each, the badge and the shown moment are printed.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, at[0] + track.getWidth() * (1 - i / 4f), y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            TextView badge = activity.findViewById(R.id.portrait_time_badge);
            System.out.println("scrubbed to " + (100 - i * 25) + "%: badge " + badge.getText() + ", shown " + shownMoments(activity));
        }
        // Released at the left end 500 ms after the down; the screen is then left to load the
        // moment it settles on.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, at[0], y, 0));
        idleUntil(() -> activity.findViewById(R.id.progress_bar) == null && tilesLoaded());
        // One more second of looper time before the second snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printRadar(activity, "scrubbed");
        activity.findViewById(R.id.buy_button).performClick();
        // Prints whether the click bought the full version.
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
        WeatherCellsBar strip = ((RadarTimeControlBar) activity.findViewById(R.id.control_bar)).getSeekBar().getWeatherCellsBar();
        for (int i = 0; i < strip.getChildCount(); i++) {
            Drawable icon = ((ImageView) strip.getChildAt(i)).getDrawable();
            // Cells without a drawable print -, the others the entry name of the resource their
            // drawable was created from.
            icons.add(icon == null ? "-" : activity.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId()));
        }
        System.out.println(name + ": weather strip " + icons);
        System.out.println(name + ": overlay moments (* shown) " + shownMoments(activity));
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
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
            // Each moment adds its label, starred when its overlay is visible, with (now) after
            // the current one; a moment without an overlay counts as not shown. E.g. three moments
            // with the second shown give A *B(now) C.
            text.append(overlay != null && overlay.isVisible() ? " *" : " ").append(TimeLineSeekBar.formatLabel(moment.getTimestamp())).append(moment.isNow ? "(now)" : "");
        }
        return text.toString().trim();
    }

    private static boolean tilesLoaded() {
        boolean[] loading = new boolean[1];
        // As in RadarScreenTest, removeIf only visits the entries: |= gathers whether any entry is
        // loading, and the trailing false keeps every entry in the cache.
        TileCacheImpl.getInstance().removeIf(data -> (loading[0] |= data != null && data.isLoading()) && false);
        return !loading[0];
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // A 30 second wall-clock limit, failing with an AssertionError; it sleeps before each
        // idle.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The organizer's "New from gallery" with the photo (else a sample: sky above, green below), the
     * picker answered with it; in the editor the user skips (action=skip) or erases the sky along the
     * photo's top, sets the horizon at 55% of its height, pans the photo and accepts. Prints each
     * step's texts, the result and the saved landscape file.
     */
    private static void editor(String photo, String action) throws Exception {
        // Without a photo, an 800 by 600 sample is written to a temporary folder.
        File file = photo != null ? new File(photo) : LandscapeEditorTest.writePhoto(new File(Files.createTempDirectory("photos").toFile(), "sample.jpg"), 800, 600);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
            LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        LandscapeOrganizerTest.click(organizer, "New from gallery");
        answer(organizer, Uri.fromFile(file));
        // After the gallery answer the organizer starts the editor for a result; that intent is
        // used to build the editor.
        ShadowActivity.IntentForResult started = shadowOf(organizer).getNextStartedActivityForResult();
        System.out.println("organizer started " + started.intent.getComponent().getClassName() + " (request " + started.requestCode + ") for " + started.intent.getData() + ", extras " + started.intent.getExtras());
        LandscapeEditorActivity editor = Robolectric.buildActivity(LandscapeEditorActivity.class, started.intent).setup().get();
        printEditor(editor);
        if ("skip".equals(action)) {
            editor.findViewById(R.id.link).performClick();
        } else {
            editor.findViewById(R.id.next).performClick();
            printEditor(editor);
            // The erase drag runs along the top of the original bitmap from 5 to 95 percent of its
            // width, dipping to 15 percent of its height midway; for the 800 by 600 sample the
            // points are 40,60, 400,90 and 760,60.
            int width = editor.getSaveRequest().originalBitmap.getWidth();
            int height = editor.getSaveRequest().originalBitmap.getHeight();
            LandscapeEditorTest.drag(editor.findViewById(R.id.mask), width * 0.05f, height * 0.1f, width * 0.5f, height * 0.15f, width * 0.95f, height * 0.1f);
            editor.findViewById(R.id.button).performClick();
            printEditor(editor);
            // The horizon drag goes to half the width at 55 percent of the height, 400,330 for the
            // sample.
            LandscapeEditorTest.drag(editor.findViewById(R.id.photo), width / 2f, height * 0.55f);
            System.out.println("horizon level set: " + editor.getSaveRequest().landscape.getManifest().getDefaultView().getHorizonLevel());
            editor.findViewById(R.id.button).performClick();
        }
        printEditor(editor);
        CropImageView crop = editor.findViewById(R.id.editor_view);
        // A drag from the editor view's centre to 30 px left of it.
        LandscapeEditorTest.touch(crop, crop.getWidth() / 2f, crop.getHeight() / 2f, crop.getWidth() / 2f - 30, crop.getHeight() / 2f);
        System.out.println("panned 30 px left: pivot " + crop.getPhotoPivot() + ", in view " + crop.getUndisclosedSize().width + " x " + crop.getUndisclosedSize().height);
        editor.findViewById(R.id.button).performClick();
        LandscapeOrganizerTest.waitFor(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        System.out.println("editor result " + shadowOf(editor).getResultCode() + ": " + result.getData() + ", extras " + result.getExtras());
        // The editor's result is handed to the organizer as the system would deliver it.
        shadowOf(organizer).receiveResult(started.intent, shadowOf(editor).getResultCode(), result);
        System.out.println("organizer " + (organizer.isFinishing() ? "closed" : "open") + ", opened landscape " + shadowOf(organizer).getResultIntent().getData());
        // The saved landscape is a zip whose entries are listed; its landscape.ywlj manifest is
        // printed as indented JSON and its mask.png is decoded.
        try (ZipFile zip = new ZipFile(result.getData().getPath())) {
            System.out.println("saved " + result.getData().getPath() + ":");
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                System.out.println("  " + entry.getName() + " (" + entry.getSize() + " bytes)");
            }
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            zip.getInputStream(zip.getEntry("landscape.ywlj")).transferTo(json);
            System.out.println("manifest: " + new JSONObject(json.toString("UTF-8")).toString(2));
            Bitmap mask = android.graphics.BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("mask.png")));
            int sky = 0;
            // Pixels with alpha above 127 count as erased sky; the share is an integer percent,
            // e.g. 48000 of 480000 pixels prints 10.
            for (int y = 0; y < mask.getHeight(); y++) {
                for (int x = 0; x < mask.getWidth(); x++) if (android.graphics.Color.alpha(mask.getPixel(x, y)) > 127) sky++;
            }
            System.out.println("mask " + mask.getWidth() + " x " + mask.getHeight() + ": sky (erased) in " + (100 * sky / (mask.getWidth() * mask.getHeight())) + "% of it");
        }
    }

    private static void printEditor(LandscapeEditorActivity editor) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("editor step \"" + editor.getTitle() + "\":");
        printTexts(editor.findViewById(R.id.container));
    }

    /**
     * The morning rain check: a home where it is morning now and the server's data has rain later
     * today, yesterday's check done; the alarm is sent, the queued work run as the system would,
     * and the notification printed.
     */
    private static void rain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The synchronous executor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        LocalServer server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        String homeId = null;
        double hour = 0;
        JSONObject locations = server.readData("weather.json").getJSONObject("locations");
        // Picks the first location, in key order, whose local hour is from 6 to before 12 and
        // whose day has rain in the current or a later slot.
        for (Iterator<String> it = locations.keys(); it.hasNext() && homeId == null; ) {
            String id = it.next();
            JSONArray day = locations.getJSONObject(id).getJSONArray("day");
            // Hours since the epoch plus the location's offset, reduced to 0 to 24; adding 24
            // before the second modulo turns a negative remainder positive.
            hour = ((System.currentTimeMillis() / 3600000.0 + locations.getJSONObject(id).getDouble("timeZone")) % 24 + 24) % 24;
            // The search starts at the slot holding the current hour, e.g. with 8 slots at 9.0 it
            // starts at slot 3 (9 * 8 / 24); outside the morning the loop body never runs.
            for (int i = (int) (hour * day.length() / 24); hour >= 6 && hour < 12 && i < day.length(); i++) {
                if ("rain".equals(day.getJSONObject(i).optString("precipitation"))) homeId = id;
            }
        }
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(homeId), lm);
        info.start();
        waitFor(info::isFinished);
        lm.selectHomeLocation(info.getInfo());
        lm.apply();
        shadowOf(Looper.getMainLooper()).idle();
        // Minutes come from the fraction of the hour, e.g. 9.75 prints 09:45.
        System.out.printf("rain: home %s %s, local time %02d:%02d; yesterday's check done%n", lm.getFixedHomeId(), info.getInfo().getName(), (int) hour, (int) (hour * 60 % 60));
        // The last check is set 24 hours back, so today's check is still due.
        context.getSharedPreferences("settings", 0).edit().putLong("last_rain_check_gmt", System.currentTimeMillis() - 24 * 3600000L).commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time shifted by the home's offset gives local time, printed as hours and
        // minutes of the day.
        long local = alarm.getTriggerAtMs() + (long) (info.getInfo().getTimeZone() * 3600000L);
        System.out.printf("rain: check alarm set for %02d:%02d local; sent now%n", local / 3600000 % 24, local / 60000 % 60);
        // Sending the alarm's PendingIntent does what the alarm would at its time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager wm = WorkManager.getInstance(context);
        for (WorkInfo work : wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get()) {
            // The test driver runs each WeatherUpdateWorker work once its constraints and initial
            // delay are marked met.
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
        }
        waitFor(() -> {
            try {
                return wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get().stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                // Future.get throws checked exceptions, which a BooleanSupplier cannot, so they
                // are wrapped.
                throw new IllegalStateException(e);
            }
        });
        for (WorkInfo work : wm.getWorkInfosForUniqueWork("WeatherUpdateWorker").get()) {
            // Each work is printed with its first tag containing a dot and its state.
            System.out.println("rain: work " + work.getTags().stream().filter(t -> t.contains(".")).findFirst().orElse("") + " " + work.getState());
        }
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(32);
        if (n == null) {
            System.out.println("rain: no notification (no rain found for the rest of the day, or the check did not run)");
        } else {
            // The RemoteViews are inflated into a FrameLayout parent to read the top and bottom
            // texts.
            View view = n.contentView.apply(context, new FrameLayout(context));
            System.out.println("rain: notification 32 on channel " + n.getChannelId() + ": \"" + ((TextView) view.findViewById(R.id.top)).getText()
                + "\" / \"" + ((TextView) view.findViewById(R.id.bottom)).getText() + "\"");
            // The intent the notification opens when tapped.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("rain: tap opens " + tap.getComponent().getClassName() + " " + tap.getCategories() + " locationId=" + tap.getStringExtra("locationId"));
        }
        server.stop();
    }

    /**
     * wallpaper: the live wallpaper service with the fixed home's weather from a LocalServer; an
     * engine on a 720 x 1280 surface, a swipe across the home screens, a tap, hidden and shown
     * again; the display tree and texts.
     */
    private void startWallpaper() throws Exception {
        LocalServer server = homeFromIpDetection();
        // The user chose the windowed wallpaper in the settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("wallpaperWindowed", true).commit();
        WallpaperHost host = new WallpaperHost(false, 720, 1280);
        Wallpaper.WallpaperEngine engine = host.engine;
        // Waits for the engine's model, then checks on the GL thread that the landscape and its
        // weather are ready.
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
            // An x step of 0.25 means five home screens; offsets 0, 0.5 and 1 are the first,
            // middle and last.
            engine.onOffsetsChanged(offset, 0, 0.25f, 0, 0, 0);
            System.out.println("offset " + offset + ": landscape pan x=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).getView().getTransform().pan.getX()));
        }
        List<String> motions = new ArrayList<>();
        host.onGl(stage -> {
            // The listener is added on the GL thread and records each motion as start, move or end
            // with its position.
            stage.getOnMotion().add(e -> motions.add((e.isStart() ? "start" : e.isEnd() ? "end" : "move") + " at " + e.getX() + "," + e.getY()));
            return null;
        });
        // A tap at the horizontal centre of the 720 px wide surface.
        engine.onCommand("android.wallpaper.tap", 360, 900, 0, null, false);
        // An empty round trip on the GL thread before the recorded motions are read.
        host.onGl(stage -> null);
        System.out.println("tap at 360,900: the stage got " + motions);
        engine.onVisibilityChanged(false);
        // Hiding and then showing again print whether the engine pauses and whether the landscape
        // stops and resumes playing.
        System.out.println("hidden: paused=" + engine.isPausedState() + ", landscape playing=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).isPlay()));
        engine.onVisibilityChanged(true);
        System.out.println("shown: paused=" + engine.isPausedState() + ", landscape playing=" + host.onGl(stage -> ((Landscape) find(stage, "landscape")).isPlay()));
        engine.onDestroy();
        // After onDestroy the model and view container are printed.
        System.out.println("destroyed: model=" + engine.getModel() + ", view=" + engine.getViewContainer());
        server.stop();
    }
}
