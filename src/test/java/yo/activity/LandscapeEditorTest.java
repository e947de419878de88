/*
 * Drives LandscapeEditorActivity under Robolectric with native graphics, using clicks and real
 * touch events, and checks the .yla zip it writes: the landscape.ywlj manifest with name, horizon,
 * sky flag and crop values, the photo.jpg copy and the mask.png. The helpers build a two-colour
 * JPEG, open the editor from an intent, click views, and drag in image coordinates, idling the
 * main looper after each step so posted work runs. They also read entries of the saved zip.
 */
package yo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.android.externalstorage.ExternalStorageProvider;

import common.core.util.StreamUtils;
import engine.io.loader.DirectoryInfoLoader;
import yo.app.R;
import yo.host.ui.landscape.LandscapeGroup;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerTest;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.LandscapePathHelper;
import yo.valdero.core.SaveRequest;
import yo.valdero.core.editor.CropImageView;

/**
 * The photo editor as the landscape organizer starts it: its steps driven by touch, the landscape
 * file it saves and the result it returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeEditorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * otherDisk is made under /dev/shm, so it sits on a different file system from the app's
     * files; the last test links the user's folder there.
     */
    @Rule
    public TemporaryFolder otherDisk = new TemporaryFolder(new File("/dev/shm"));
    /**
     * The controller is kept so tearDown can take an editor a test left open down through pause,
     * stop and destroy.
     */
    private ActivityController<LandscapeEditorActivity> controller;

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * A sky-blue photo, green below its middle.
     */
    public static File writePhoto(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF87CEEB);
        Canvas canvas = new Canvas(bitmap);
        // The whole bitmap is sky blue first, and the clip then limits the green to the rows from
        // height / 2 down.
        canvas.clipRect(0, height / 2, width, height);
        canvas.drawColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private LandscapeEditorActivity open(Intent intent) {
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs what those steps posted.
        controller = Robolectric.buildActivity(LandscapeEditorActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void click(Activity activity, int id) {
        // Each click is followed by an idle, so the click's posted work is done before the test
        // goes on.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Touches the view at the points of its image (x, y pairs), dragging from the first to the last.
     */
    public static void drag(ImageView view, float... imagePoints) {
        // mapPoints rewrites the array in place, from image to view coordinates, using the view's
        // current image matrix; callers therefore pass points on the photo itself.
        view.getImageMatrix().mapPoints(imagePoints);
        touch(view, imagePoints);
    }

    public static void touch(View view, float... points) {
        long t = SystemClock.uptimeMillis();
        // The pairs become a DOWN at the first point and a MOVE at each later one, with times t +
        // i. A single pair is just a tap.
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, points[i], points[i + 1], 0));
        }
        // The UP repeats the last point, at a time later than every move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void acceptAndWait(LandscapeEditorActivity editor) {
        click(editor, R.id.button);
        // Accept saves and then finishes the editor, and waitFor polls until that has happened.
        LandscapeOrganizerTest.waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    private static byte[] entry(File file, String name) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            // For a missing name getEntry gives null, so the read throws and fails the test.
            return StreamUtils.readBytes(zip.getInputStream(zip.getEntry(name)));
        }
    }

    private static JSONObject manifest(File file) throws Exception {
        // The manifest entry landscape.ywlj holds UTF-8 JSON.
        return new JSONObject(new String(entry(file, "landscape.ywlj"), "UTF-8"));
    }

    private static File resultFile(Activity editor) {
        // The result is a file Uri whose path is the saved .yla.
        return new File(shadowOf(editor).getResultIntent().getData().getPath());
    }

    @Test
    public void galleryPhotoSkippedIsSavedWithDefaultHorizonAndNoSkyAndOpensFromTheOrganizer() throws Exception {
        File photo = writePhoto(temp.newFile("sunset.jpg"), 400, 300);
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
            LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        LandscapeOrganizerTest.click(organizer, "New from gallery");
        ShadowActivity.IntentForResult gallery = shadowOf(organizer).getNextStartedActivityForResult();
        // The gallery result hands the organizer the photo's file Uri, and the organizer then
        // starts the editor for a result with request code 9.
        shadowOf(organizer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult started = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);

        LandscapeEditorActivity editor = open(started.intent);
        assertEquals("New landscape", editor.getTitle().toString());
        // After link the test accepts at once, so the file holds the editor's defaults.
        click(editor, R.id.link);
        acceptAndWait(editor);
        Intent result = shadowOf(editor).getResultIntent();
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        File file = resultFile(editor);
        // A new landscape goes into directory 1 of LandscapePathHelper, named after the photo with
        // .yla.
        assertEquals(new File(new LandscapePathHelper(editor).getDirectory(1), "sunset.yla"), file);
        assertNotNull(LandscapeInfoCollection.geti().get(result.getData().toString()));
        JSONObject json = manifest(file);
        assertEquals("sunset", json.getString("name"));
        JSONObject view = json.getJSONArray("views").getJSONObject(0);
        // The default horizon is the photo's middle: 300 / 2 = 150.
        assertEquals(150, view.getInt("horizonLevel"));
        assertFalse(view.getBoolean("wantSky"));
        // photo.jpg holds the source bytes unchanged.
        assertArrayEquals(StreamUtils.readBytes(new java.io.FileInputStream(photo)), entry(file, "photo.jpg"));
        Bitmap mask = BitmapFactory.decodeByteArray(entry(file, "mask.png"), 0, entry(file, "mask.png").length);
        assertEquals(400, mask.getWidth());
        // mask.png has the photo's size, and with nothing erased its sky pixel is fully
        // transparent.
        assertEquals(0, Color.alpha(mask.getPixel(200, 10)));
        // Without param_remove_source, the source photo is kept.
        assertTrue(photo.exists());

        shadowOf(organizer).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Handing the editor's result back makes the organizer finish with the same landscape Uri.
        assertTrue(organizer.isFinishing());
        assertEquals(result.getData(), shadowOf(organizer).getResultIntent().getData());
        // The permission is granted before the organizer is built again. waitFor then polls until
        // its author group has loaded at least one item.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity reopened = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
            LandscapeOrganizerActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        LandscapeOrganizerTest.waitFor(() -> {
            LandscapeGroup author = LandscapeOrganizerTest.findGroup(reopened, "author");
            return author != null && !author.loading && !author.items.isEmpty();
        });
        LandscapeItem item = LandscapeOrganizerTest.findGroup(reopened, "author").items.get(0);
        assertEquals("sunset", item.name);
        assertEquals(result.getData().toString(), item.id);
    }

    @Test
    public void erasedSkyHorizonAndCropLandInTheSavedFile() throws Exception {
        File photo = writePhoto(temp.newFile("hill.jpg"), 400, 300);
        // param_remove_source asks the editor to delete the photo once it has been saved.
        LandscapeEditorActivity editor = open(new Intent().setData(Uri.fromFile(photo)).putExtra("param_remove_source", true));
        // next opens the mask step, and the drag along image row 20, from x 20 to 380, erases the
        // sky there.
        click(editor, R.id.next);
        drag(editor.findViewById(R.id.mask), 20, 20, 200, 20, 380, 20);
        click(editor, R.id.button);
        // The single point at image (200, 120) sets the horizon, which the manifest then shows as
        // 120 within 1.
        drag(editor.findViewById(R.id.photo), 200, 120);
        click(editor, R.id.button);
        CropImageView crop = editor.findViewById(R.id.editor_view);
        // A drag in view coordinates, 40 left and 20 up; afterwards the pivot's x is past 200, the
        // photo's centre.
        touch(crop, 100, 100, 80, 90, 60, 80);
        PointF pivot = crop.getPhotoPivot();
        // Pivot and width are read before Accept, so the saved portrait values can be checked
        // against them.
        float width = crop.getUndisclosedSize().width;
        assertTrue(pivot.x > 200);
        acceptAndWait(editor);

        File file = resultFile(editor);
        JSONObject json = manifest(file);
        JSONObject view = json.getJSONArray("views").getJSONObject(0);
        assertEquals(120, view.getInt("horizonLevel"), 1);
        assertTrue(view.getBoolean("wantSky"));
        JSONObject portrait = json.getJSONObject("orientations").getJSONObject("portrait");
        assertEquals(pivot.x, portrait.getDouble("pivotX"), 0.01);
        assertEquals(pivot.y, portrait.getDouble("pivotY"), 0.01);
        assertEquals(width, portrait.getDouble("undisclosedWidth"), 0.01);
        Bitmap mask = BitmapFactory.decodeByteArray(entry(file, "mask.png"), 0, entry(file, "mask.png").length);
        // The erased sky is opaque in the mask, and the untouched land at y 250 stays transparent.
        assertEquals(255, Color.alpha(mask.getPixel(200, 20)));
        assertEquals(0, Color.alpha(mask.getPixel(200, 250)));
        // The source photo is gone after saving, as param_remove_source asked.
        assertFalse(photo.exists());
    }

    @Test
    public void photoWhoseProviderRefusesItsDeleteIsStillSaved() throws Exception {
        // installStorage is given temp's root. pond.jpg is then written there and reached by a
        // document Uri of ExternalStorageProvider rather than by a file Uri.
        LandscapeOrganizerTest.installStorage(temp.getRoot());
        writePhoto(temp.newFile("pond.jpg"), 200, 100);
        LandscapeEditorActivity editor = open(new Intent().setData(ExternalStorageProvider.documentUri("pond.jpg")).putExtra("param_remove_source", true));
        click(editor, R.id.link);
        acceptAndWait(editor);
        // Even with removal of a provider-served source asked for, the landscape file is written.
        assertTrue(resultFile(editor).exists());
    }

    @Test
    public void autoDetectOpensTheEraserWithTheSkyFound() throws Exception {
        File photo = writePhoto(temp.newFile("lake.jpg"), 200, 100);
        LandscapeEditorActivity editor = open(new Intent().setData(Uri.fromFile(photo)));
        // A detection run before this one (a second tap) left its preview.
        editor.getSaveRequest().previewBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Tapping autodetect starts detection, and waitFor polls until the SkyEraserFragment is
        // shown and the progress view is gone.
        click(editor, R.id.autodetect);
        LandscapeOrganizerTest.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("SkyEraserFragment") != null
            && editor.findViewById(R.id.progress).getVisibility() == View.GONE);
        SaveRequest request = editor.getSaveRequest();
        // The original bitmap is not recycled, even with a preview from an earlier run present.
        assertFalse(request.originalBitmap.isRecycled());
        // The blue top at (100, 10) is marked as sky, opaque in the mask, and the green bottom at
        // (100, 90) is not.
        assertEquals(255, Color.alpha(request.mask.getPixel(100, 10)));
        assertEquals(0, Color.alpha(request.mask.getPixel(100, 90)));
    }

    /**
     * Edits the landscape "Hill" of the user's folder: its horizon at 60, then Accept.
     */
    private LandscapeInfo editHill(File dir) throws Exception {
        // The loaded info is put in the shared collection before the editor opens its id Uri.
        LandscapeInfo info = new DirectoryInfoLoader().load(dir).get(0);
        LandscapeInfoCollection.geti().put(info);
        LandscapeEditorActivity editor = open(new Intent().setData(Uri.parse(info.getId())));
        // Three presses of R.id.button walk through the steps, with the horizon dragged to image y
        // 60 after the first press.
        click(editor, R.id.button);
        drag(editor.findViewById(R.id.photo), 100, 60);
        click(editor, R.id.button);
        click(editor, R.id.button);
        LandscapeOrganizerTest.waitFor(editor::isFinishing);
        return info;
    }

    @Test
    public void editedLandscapeIsReplacedInPlaceKeepingItsPhoto() throws Exception {
        File dir = new File(new LandscapePathHelper(RuntimeEnvironment.getApplication()).getDirectory(1));
        File file = LandscapeOrganizerTest.writeLandscape(new File(dir, "Hill.yla"), "Hill");
        byte[] photo = entry(file, "photo.jpg");
        LandscapeInfo info = editHill(dir);
        LandscapeEditorActivity editor = controller.get();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(info.getId(), result.getData().toString());
        // An edit sets extra_has_changes, and the result Uri is the landscape's existing id.
        assertTrue(result.getBooleanExtra("extra_has_changes", false));
        assertEquals(60, manifest(file).getJSONArray("views").getJSONObject(0).getInt("horizonLevel"), 1);
        // Both the file and the in-memory info carry the new horizon.
        assertEquals(60, info.getManifest().getDefaultView().getHorizonLevel(), 1);
        // The photo entry is carried over byte for byte, and the folder holds only Hill.yla, with
        // no temporary copy left.
        assertArrayEquals(photo, entry(file, "photo.jpg"));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void replacementThatCannotTakeTheNameKeepsTheLandscape() throws Exception {
        File dir = new File(new LandscapePathHelper(RuntimeEnvironment.getApplication()).getDirectory(1));
        // The parent has to exist for the link and dir itself must not, because createSymbolicLink
        // fails on a path that already exists.
        dir.getParentFile().mkdirs();
        // The user's folder on another file system: the temporary file can't be renamed into it.
        Files.createSymbolicLink(dir.toPath(), otherDisk.getRoot().toPath());
        File file = LandscapeOrganizerTest.writeLandscape(new File(dir, "Hill.yla"), "Hill");
        byte[] before = Files.readAllBytes(file.toPath());
        editHill(dir);
        // The failed replace returns RESULT_CANCELED and leaves the old file byte for byte.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }
}
