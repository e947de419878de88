package yo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import common.base.AppRuntime;
import server.LocalServer;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerTest;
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
        } else if (component.equals("landscapes")) {
            landscapes(System.getProperty("action"), System.getProperty("file"));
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
     * The landscape organizer as the menu opens it, for the home location found by IP detection,
     * with the device's external storage over a temporary folder. action: import (the landscape
     * file, or a sample), delete (the file, or a sample, put in the folder the user grants),
     * restore (the folder, or a sample backup with a YoWindow folder).
     */
    private static void landscapes(String action, String file) throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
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
        if ("import".equals(action)) {
            if (landscape == null) landscape = LandscapeOrganizerTest.writeLandscape(new File(storage, "Download/Sample.yla"), "Sample");
            else Files.copy(landscape.toPath(), new File(storage, "Download/" + landscape.getName()).toPath());
            LandscapeOrganizerTest.click(activity, "Import a file");
            answer(activity, ExternalStorageProvider.documentUri("Download/" + landscape.getName()));
            new File(storage, "Landscapes").mkdirs();
            answer(activity, ExternalStorageProvider.treeUri("Landscapes"));
            LandscapeOrganizerTest.waitFor(activity::isFinishing);
            System.out.println("imported and opened: " + shadowOf(activity).getResultIntent().getData());
            System.out.println("landscape of the home location: " + Host.getInstance().getModel().getLandscapeIdForLocation(lm.resolveHomeId()));
            activity = openOrganizer();
        } else if ("delete".equals(action) || "restore".equals(action)) {
            LandscapeOrganizerActivity organizer = activity;
            if ("delete".equals(action)) {
                landscape = copyOrSample(landscape, new File(storage, "Landscapes/my"), "Hill");
            } else if (landscape == null) {
                landscape = new File(storage, "Backup");
                LandscapeOrganizerTest.writeLandscape(new File(landscape, "YoWindow/my/Hill.yla"), "Hill");
                LandscapeOrganizerTest.writeLandscape(new File(landscape, "YoWindow/landscape/Lake.yla"), "Lake");
            } else {
                Path from = landscape.toPath();
                landscape = new File(storage, landscape.getName());
                try (Stream<Path> paths = Files.walk(from)) {
                    for (Path path : (Iterable<Path>) paths::iterator) Files.copy(path, landscape.toPath().resolve(from.relativize(path).toString()));
                }
            }
            new File(storage, "Landscapes").mkdirs();
            LandscapeOrganizerTest.click(organizer, "Choose a folder for landscapes");
            answer(organizer, ExternalStorageProvider.treeUri("Landscapes"));
            LandscapeGroup author = LandscapeOrganizerTest.findGroup(organizer, "author");
            LandscapeOrganizerTest.waitFor(() -> !author.loading);
            if ("delete".equals(action)) {
                String name = landscape.getName().replace(".yla", "");
                LandscapeOrganizerTest.waitFor(() -> !author.items.isEmpty());
                LandscapeOrganizerTest.click(organizer, author.title + " +");
                LandscapeOrganizerTest.find(organizer.getWindow().getDecorView(), name).performLongClick();
                LandscapeOrganizerTest.click(organizer, "Delete");
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                LandscapeOrganizerTest.waitFor(author.items::isEmpty);
                System.out.println("deleted " + name + ": file " + (landscape.exists() ? "still there" : "gone"));
            } else {
                LandscapeOrganizerTest.click(organizer, "Restore a folder");
                answer(organizer, ExternalStorageProvider.treeUri(landscape.getName()));
                LandscapeOrganizerTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                LandscapeOrganizerTest.waitFor(() -> !author.loading && (LandscapeOrganizerTest.findGroup(organizer, "recent") == null || !LandscapeOrganizerTest.findGroup(organizer, "recent").loading));
            }
            printOrganizer(organizer);
        }
        server.stop();
    }

    private static File copyOrSample(File landscape, File dir, String sample) throws Exception {
        if (landscape == null) return LandscapeOrganizerTest.writeLandscape(new File(dir, sample + ".yla"), sample);
        dir.mkdirs();
        return Files.copy(landscape.toPath(), new File(dir, landscape.getName()).toPath()).toFile();
    }

    private static LandscapeOrganizerActivity openOrganizer() {
        LandscapeOrganizerActivity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
            LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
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
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + (view.isEnabled() ? "]" : ", disabled]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((((View) view.getParent()).hasOnClickListeners() ? "      " : "  ") + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
