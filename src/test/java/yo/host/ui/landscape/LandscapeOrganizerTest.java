/*
 * Drives the landscape organizer activity under Robolectric. setUp starts a local server, installs
 * a documents provider over a fresh "storage" folder and clears FileProvider's static path cache.
 * Tests write landscape zips with writeLandscape, grant a document tree directly with grantStorage
 * where they need one, then open the activity, which waits until the showcase group has loaded.
 * They press views found by their text, take the next activity started for result, answer it with
 * receiveResult, and poll with waitFor, which idles the main looper every 10 ms for up to ten
 * seconds. Group contents are read from the repository's categories value and the visible views
 * from the window's view tree.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.externalstorage.ExternalStorageProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lib.core.Flags;
import server.LocalServer;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.YoServer;
import yo.valdero.core.LandscapePathHelper;

/**
 * The landscape organizer through its activity: the groups it shows, the document storage the
 * user grants (the device's documents provider is the stand-in over a temporary folder), and the
 * activities its commands start, answered as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LocalServer server;
    private ActivityController<LandscapeOrganizerActivity> controller;

    /**
     * Each test starts with a local server on a free port, a documents provider over the new
     * "storage" folder and an empty FileProvider path cache.
     */
    @Before
    public void setUp() throws Exception {
        server = new LocalServer(0);
        server.start();
        YoServer.setUrl(server.getUrl());
        installStorage(temp.newFolder("storage"));
        // FileProvider keeps the app's folders per process; each test has its own
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static map, so it is reached by reflection and read with a null
        // receiver.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Null when a test fails before open builds the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * The device's external storage over the folder, as Robolectric's documents provider.
     */
    public static void installStorage(File folder) {
        // The folder is held in a static field that the provider and the helpers here read, so it
        // is set before the provider is created under its authority.
        ExternalStorageProvider.folder = folder;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(ExternalStorageProvider.AUTHORITY);
    }

    /**
     * A landscape file: manifest, photo and mask.
     */
    public static File writeLandscape(File file, String name) throws Exception {
        // Parent folders are created first so the zip can be written to a new path such as
        // Download/Beach.yla.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            // The manifest entry holds only the display name and the type "photo".
            zip.write(new JSONObject().put("name", name).put("type", "photo").toString().getBytes());
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            // ImageIO writes into the current zip entry and leaves the zip stream open, so the
            // next entry can follow; both images are blank 320x200.
            ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB), "jpg", zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB), "png", zip);
        }
        return file;
    }

    private LandscapeOrganizerActivity open() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class, LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        LandscapeOrganizerActivity activity = controller.get();
        // Groups load asynchronously; the showcase group's appearance is the sign that the list is
        // ready.
        waitFor(() -> findGroup(activity, "showcase_mountains") != null);
        return activity;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only while the condition is false, so a condition true on the
        // first check returns without waiting.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            // Fails with "timed out" once ten seconds have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds, so callbacks it caused have run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static LandscapeGroup findGroup(LandscapeOrganizerActivity activity, String id) {
        List<LandscapeGroup> groups = activity.getRepository().getCategories().getValue();
        // The categories value is null before the first load, which the loop treats like an empty
        // list.
        for (int i = 0; groups != null && i < groups.size(); i++) {
            if (groups.get(i).id.equals(id)) return groups.get(i);
        }
        return null;
    }

    private static List<String> names(LandscapeGroup group) {
        List<String> names = new ArrayList<>();
        for (LandscapeItem item : group.items) names.add(item.name);
        return names;
    }

    /**
     * The view showing the text (for a landscape, its row).
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // When the text's parent has a click listener, the parent row is returned so clicks
            // and long clicks reach the row; otherwise the text view itself.
            return ((View) view.getParent()).hasOnClickListeners() ? (View) view.getParent() : view;
        }
        // Depth-first through view groups in child order; the first match wins and null means the
        // text is not shown.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // Fails naming the text when no view shows it.
        assertNotNull(text, view);
        view.performClick();
        // Idling the main looper runs what the click posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the group once it holds the landscape.
     */
    private static void expand(LandscapeOrganizerActivity activity, String groupId, String name) {
        LandscapeGroup group = findGroup(activity, groupId);
        // Waits until the group lists the landscape and its header, shown as the title followed by
        // " +", is on screen; clicking that header opens the group.
        waitFor(() -> names(group).contains(name) && find(activity.getWindow().getDecorView(), group.title + " +") != null);
        click(activity, group.title + " +");
    }

    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        // Each call consumes the intent it returns, so successive calls yield the activities in
        // the order they were started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    private static void grantStorage(String path) {
        // Creates the folder and sets the tree directly on the landscape storage, as if the user
        // had already granted it in the picker.
        new File(ExternalStorageProvider.folder, path).mkdirs();
        Host.getInstance().getModel().getLandscapeStorage().setTree(ExternalStorageProvider.treeUri(path));
    }

    @Test
    public void categoriesLoadWithNativeNearbyUserAndShowcaseGroups() throws Exception {
        ServerLocationInfo serverInfo = new ServerLocationInfo();
        // The Oxford location lists the landscape "thames", which should fill the near group.
        serverInfo.readJson(new JSONObject().put("id", "gn:2640729").put("landscapes", new org.json.JSONArray().put("thames")));
        LocationInfoCollection.geti().put(new LocationInfo(serverInfo));
        Host.getInstance().getModel().getLocationManager().selectLocation("gn:2640729", true);
        LandscapeOrganizerActivity activity = open();

        List<String> ids = new ArrayList<>();
        for (LandscapeGroup group : activity.getRepository().getCategories().getValue()) ids.add(group.id);
        // The groups and their order as the repository gives them, with no recent group while
        // nothing was imported.
        assertEquals(List.of("native", "near", "author", "showcase_mountains", "showcase_sea"), ids);
        assertEquals(List.of("Default (Village)", "Village"), names(findGroup(activity, "native")));
        // A near item's id is the server's landscape request URL for that landscape id.
        assertEquals(server.getUrl() + "/api?request=landscape&id=thames", findGroup(activity, "near").items.get(0).id);
        assertEquals(List.of("Alps", "Fjord"), names(findGroup(activity, "showcase_mountains")));
        assertNotNull(find(activity.getWindow().getDecorView(), "Sea and sand"));

        // Tapping a landscape outside selection mode assigns it to the selected location and
        // finishes with RESULT_OK.
        click(activity, "Village");
        assertTrue(activity.isFinishing());
        assertEquals("com.yowindow.village", LocationInfoCollection.geti().get("gn:2640729").getLandscapeId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void importedFileAsksForStorageThenAppearsUnderRecentAndOpens() throws Exception {
        writeLandscape(new File(ExternalStorageProvider.folder, "Download/Beach.yla"), "Beach");
        LandscapeOrganizerActivity activity = open();

        click(activity, "Import a file");
        ShadowActivity.IntentForResult pick = nextStarted(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The picker answers with the Beach document; with no storage granted yet, the activity
        // then asks for a document tree with request code 12.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.documentUri("Download/Beach.yla")));
        ShadowActivity.IntentForResult access = nextStarted(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, access.intent.getAction());
        assertEquals(12, access.requestCode);
        // The tree folder has to exist on disk before its URI is handed back as the grant.
        new File(ExternalStorageProvider.folder, "Landscapes").mkdirs();
        shadowOf(activity).receiveResult(access.intent, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("Landscapes")));

        waitFor(activity::isFinishing);
        waitFor(() -> findGroup(activity, "recent") != null && !findGroup(activity, "recent").items.isEmpty());
        LandscapeItem item = findGroup(activity, "recent").items.get(0);
        assertEquals("Beach", item.name);
        // The imported file is copied into the granted tree under imported/.
        assertTrue(new File(ExternalStorageProvider.folder, "Landscapes/imported/Beach.yla").exists());
        // The activity returns the new item's id as its result data.
        assertEquals(item.id, shadowOf(activity).getResultIntent().getData().toString());
        assertTrue(Host.getInstance().getModel().getLandscapeStorage().hasAccess());
    }

    @Test
    public void restoringAFolderMovesMyLandscapesToAuthorAndOthersToRecent() throws Exception {
        grantStorage("Landscapes");
        // Files in the backup's my folder go to the author group and those in landscape go to
        // recent, as the assertions below check.
        File hill = writeLandscape(new File(ExternalStorageProvider.folder, "Backup/YoWindow/my/Hill.yla"), "Hill");
        File lake = writeLandscape(new File(ExternalStorageProvider.folder, "Backup/YoWindow/landscape/Lake.yla"), "Lake");
        LandscapeOrganizerActivity activity = open();

        click(activity, "Restore a folder");
        ShadowActivity.IntentForResult pick = nextStarted(activity);
        // Restore asks for a tree with request code 13.
        assertEquals(13, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("Backup")));
        waitFor(() -> "Your landscapes restored".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> findGroup(activity, "recent") != null && !findGroup(activity, "recent").items.isEmpty()
            && !findGroup(activity, "author").items.isEmpty());

        assertEquals(List.of("Hill"), names(findGroup(activity, "author")));
        assertEquals(List.of("Lake"), names(findGroup(activity, "recent")));
        // The backup files no longer exist afterwards, so restore moves them rather than copying.
        assertFalse(hill.exists() || lake.exists());
        assertTrue(new File(ExternalStorageProvider.folder, "Landscapes/my/Hill.yla").exists());
    }

    @Test
    public void selectionTogglesAndDeleteAfterConfirmationRemovesFileAndRow() throws Exception {
        grantStorage("Landscapes");
        File hill = writeLandscape(new File(ExternalStorageProvider.folder, "Landscapes/my/Hill.yla"), "Hill");
        LandscapeOrganizerActivity activity = open();
        expand(activity, "author", "Hill");
        // A long press starts selection mode, which shows Share and Edit enabled for a single
        // item.
        find(activity.getWindow().getDecorView(), "Hill").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View share = find(activity.getWindow().getDecorView(), "Share");
        assertTrue(share.isShown() && share.isEnabled());
        assertTrue(find(activity.getWindow().getDecorView(), "Edit").isEnabled());

        // While selecting, a tap toggles the item instead of picking it: with two items selected
        // Share is disabled and the activity stays open.
        click(activity, "Village");
        assertFalse(find(activity.getWindow().getDecorView(), "Share").isEnabled());
        assertFalse(activity.isFinishing());
        click(activity, "Village");
        // Deselecting both items ends selection mode and hides the action bar.
        click(activity, "Hill");
        assertFalse(find(activity.getWindow().getDecorView(), "Share").isShown());
        assertFalse(findGroup(activity, "author").items.get(0).selected);

        // Delete asks for confirmation naming the landscape; confirming removes the file and its
        // row.
        find(activity.getWindow().getDecorView(), "Hill").performLongClick();
        click(activity, "Delete");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete landscape \"Hill\"?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> findGroup(activity, "author").items.isEmpty());
        assertFalse(hill.exists());
        assertNull(find(activity.getWindow().getDecorView(), "Hill"));
    }

    @Test
    public void shareGivesSendWithTheFilesContentUri() throws Exception {
        grantStorage("Landscapes");
        LandscapePathHelper paths = new LandscapePathHelper(RuntimeEnvironment.getApplication());
        // The helper's directory 1 is local app storage; the share URI asserted below is built by
        // the app's file provider from that path.
        writeLandscape(new File(paths.getDirectory(1), "Hill.yla"), "Hill");
        LandscapeOrganizerActivity activity = open();
        expand(activity, "author", "Hill");
        find(activity.getWindow().getDecorView(), "Hill").performLongClick();
        click(activity, "Share");

        ShadowActivity.IntentForResult send = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, send.intent.getAction());
        // The send intent carries the file provider's content URI for the file, under its
        // landscapes path.
        assertEquals(Uri.parse("content://yo.app.fileprovider/landscapes/my/Hill.yla"), send.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Any result from the share chooser ends selection mode.
        shadowOf(activity).receiveResult(send.intent, Activity.RESULT_OK, null);
        assertFalse(find(activity.getWindow().getDecorView(), "Share").isShown());
    }

    @Test
    public void storageGrantMovesLocalLandscapesIntoTheTree() throws Exception {
        LandscapePathHelper paths = new LandscapePathHelper(RuntimeEnvironment.getApplication());
        // A landscape written before any tree is granted.
        File local = writeLandscape(new File(paths.getDirectory(1), "Hill.yla"), "Hill");
        LandscapeOrganizerActivity activity = open();
        click(activity, "Choose a folder for landscapes");
        ShadowActivity.IntentForResult pick = nextStarted(activity);
        new File(ExternalStorageProvider.folder, "Landscapes").mkdirs();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.treeUri("Landscapes")));
        // Waits for the move to finish: the local file gone, one author item and the group no
        // longer loading.
        waitFor(() -> !local.exists() && findGroup(activity, "author").items.size() == 1 && !findGroup(activity, "author").loading);

        assertTrue(new File(ExternalStorageProvider.folder, "Landscapes/my/Hill.yla").exists());
        // After the move the item refers to the file through a content URI in the tree, and the
        // folder prompt is hidden.
        assertTrue(findGroup(activity, "author").items.get(0).info.isContentUri());
        assertFalse(find(activity.getWindow().getDecorView(), "Choose a folder for landscapes").isShown());
    }

    @Test
    public void cameraAndGalleryResultsOpenTheEditorAndItsResultTheLandscape() throws Exception {
        LandscapeOrganizerActivity activity = open();
        click(activity, "New from camera");
        ShadowActivity.IntentForResult camera = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes into a file provider URI whose file name starts with
        // camera_landscape_.
        assertTrue(photo.toString().startsWith("content://yo.app.fileprovider/camera/camera_landscape_"));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult editor = nextStarted(activity);
        assertEquals(9, editor.requestCode);
        assertEquals(LandscapeOrganizerActivity.EDITOR_ACTIVITY, editor.intent.getComponent().getClassName());
        assertEquals(photo, editor.intent.getData());
        // A camera photo is handed to the editor to be removed afterwards; a gallery pick is not.
        assertTrue(editor.intent.getBooleanExtra("param_remove_source", false));
        assertTrue(editor.intent.getBooleanExtra("extra_is_camera_photo", false));
        assertFalse(editor.intent.getBooleanExtra("discovery", true));

        // The permission check is enabled only for the gallery path and restored in finally, even
        // if an assertion fails.
        Flags.skipPermissionCheck = false;
        try {
            click(activity, "New from gallery");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(123, request.requestCode);
            // The activity is answered directly as if the user had granted the requested
            // permission.
            activity.onRequestPermissionsResult(123, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            Flags.skipPermissionCheck = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = nextStarted(activity);
        assertEquals(3, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        editor = nextStarted(activity);
        assertEquals(picked, editor.intent.getData());
        assertFalse(editor.intent.getBooleanExtra("param_remove_source", true));

        // An editor result marked as updated finishes the organizer with the landscape id as
        // result data.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("com.yowindow.village")).putExtra("param_landscape_updated", true));
        assertTrue(activity.isFinishing());
        assertEquals("com.yowindow.village", shadowOf(activity).getResultIntent().getData().toString());
    }
}
