/*
 * Loads landscapes through LandscapeLoadTaskFactory and inspects their display trees on a 720 x
 * 1280 stage, with the moment set at London. setUp builds the moment, the stage model and a
 * YoStage in that order, at noon. Each test calls load to run the task to completion and keep the
 * landscape for disposal. It then calls show to give it a viewport and host. Changing the moment's
 * time with showAt drives lantern lights, seasonal decorations and the switch between a photo
 * landscape's day and night views. The photo test builds its own landscape archive from a saved
 * manifest and generated images.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static yo.wallpaper.WallpaperHost.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.landscape.lantern.LanternRow;
import app.stage.input.Renderer;
import core.lib.base.geom.ScenePoint;
import core.lib.math.UndisclosedSize;
import engine.core.model.data.NativeLandscapeIds;
import kit.core.geo.EarthPosition;
import rs.lib.gl.util.DisplayUtils;
import rs.lib.time.TimeUtil;
import scene.stage.DisplayObject;
import scene.stage.Stage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Landscapes loaded through the factory and shown on a 720 x 1280 stage at London.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeTest {
    private static final String NOON = "2024-06-21T12:00:00Z";
    private static final String NIGHT = "2024-06-21T23:30:00Z";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MomentModel moment = new MomentModel();
    /**
     * The display object root; YoStage is added to it and it is sized in setUp.
     */
    private final Stage stage = new Stage(new Renderer());
    private YoStageModel model;
    private YoStage yoStage;
    private Landscape landscape;

    @Before
    public void setUp() {
        moment.setEarthPosition(new EarthPosition(51.5074, -0.1278), 0);
        model = new YoStageModel(moment);
        // The time is applied before YoStage is built, so the stage starts at noon.
        showAt(NOON);
        yoStage = new YoStage(model);
        stage.addChild(yoStage);
        stage.setSize(720, 1280);
    }

    @After
    public void tearDown() {
        // A failed load still assigns landscape, so this also disposes of landscapes whose content
        // failed.
        if (landscape != null) landscape.dispose();
        model.dispose();
    }

    private void showAt(String time) {
        moment.setTime(TimeUtil.parseTime(time));
        moment.apply();
    }

    private LandscapeLoadTask load(String id) {
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(yoStage, id);
        task.start();
        // Loading runs asynchronously; the assert after the wait fails the test if the task never
        // finished.
        waitFor(task::isFinished);
        assertTrue(task.isFinished());
        landscape = task.landscape;
        return task;
    }

    private void show() {
        // The viewport size is set before the host, which is what the layout assertions below
        // depend on.
        landscape.setViewportSize(720, 1280);
        landscape.setHost(yoStage);
    }

    private DisplayObject find(String path) {
        // Every lookup is rooted at landscape.view/ inside the root part's content container, so a
        // path names the parts below that view.
        return DisplayUtils.INSTANCE.find(landscape.getRootPart().getContentContainer(), "landscape.view/" + path);
    }

    private void setWind(float speed, float direction) throws Exception {
        MomentWeather weather = new MomentWeather();
        // The JSON uses unquoted keys, which org.json accepts, and sets only wind speed and
        // direction.
        weather.readJson(new JSONObject("{wind:{speed:{value:" + speed + "},direction:{value:" + direction + "}}}"));
        moment.weatherController.setWeather(weather);
    }

    @Test
    public void nativeLandscapeShowsSkyLandAndLitLanterns() {
        assertTrue(load(NativeLandscapeIds.ids[0]).isSuccess());
        show();
        // The native landscape must contain the sky, the ground and the seasonal sweeper.
        assertTrue(find("sky/sky") != null && find("land/ground") != null && find("land/newYear/sweeper") != null);
        // At noon, each of the four lanterns has its light off.
        for (int i = 1; i <= 4; i++) {
            assertFalse(find("land/lantern" + i + "/lamp/light_on").isVisible());
            assertTrue(find("land/lantern" + i + "/lamp/light_off").isVisible());
        }
        assertNotNull(find("land/lantern1/ground_light_mask_lamp"));
        // Moving the moment to night must switch the first lantern on without reloading.
        showAt(NIGHT);
        assertTrue(find("land/lantern1/lamp/light_on").isVisible());
        assertFalse(find("land/lantern1/lamp/light_off").isVisible());
    }

    @Test
    public void lanternRowTakesTheWindClampedAndRounded() throws Exception {
        load(NativeLandscapeIds.ids[0]);
        show();
        LanternRow row = null;
        // If the land holds more than one LanternRow, the loop keeps the last one.
        for (LandscapePart part : landscape.getLand().myChildren) {
            if (part instanceof LanternRow) row = (LanternRow) part;
        }
        setWind(12, 270);
        // A speed of 12 at direction 270 comes out as 8, capped.
        assertEquals(8, row.getWindFactor(), 0);
        setWind(2.34567f, 90);
        // A speed of 2.34567 at direction 90 comes out negative and rounded to three decimals:
        // -2.346.
        assertEquals(-2.346, row.getWindFactor(), 1e-6);
    }

    @Test
    public void newYearGarlandsHideTheSweeper() {
        load(NativeLandscapeIds.ids[0]);
        show();
        assertTrue(find("land/newYear/sweeper").isVisible());
        // At this holiday time the whole newYear group is hidden, and the sweeper with it.
        showAt("2024-12-25T12:00:00Z");
        assertFalse(find("land/newYear").isVisible());
        assertFalse(find("land/newYear/sweeper").isVisible());
        showAt("2025-01-20T12:00:00Z");
        // Later in January the sweeper shows again.
        assertTrue(find("land/newYear/sweeper").isVisible());
    }

    @Test
    public void partHiddenBeforeItIsAddedRunsItsAfterAttachOnceShownWithItsSprite() {
        load(NativeLandscapeIds.ids[0]);
        show();
        List<DisplayObject> dobs = new ArrayList<>();
        LandscapePart part = new LandscapePart("extra") {
            @Override
            protected void doAfterAttach() {
                dobs.add(getDob());
            }
        };
        // The part is hidden before it is added, so adding it must not attach it or call
        // doAfterAttach.
        part.setVisible(false);
        landscape.getLand().add(part);
        assertTrue(!part.isAttached() && dobs.isEmpty());
        part.setVisible(true);
        assertNotNull(part.getDob());
        // Showing the part attaches it, and doAfterAttach runs once, after the display object
        // exists.
        assertEquals(Collections.singletonList(part.getDob()), dobs);
    }

    @Test
    public void layoutFitsTheStageAndClampsZoomAndPan() {
        load(NativeLandscapeIds.ids[0]);
        show();
        LandscapeView view = landscape.getView();
        LandPart land = landscape.getLand();
        // Land 1200 x 960 across a 720 stage: scale 0.6, bottom-aligned; the sky reaches its horizon
        // (600 land px) and the view spans the viewport height.
        assertEquals(1200, land.getWidth());
        assertEquals(960, land.getHeight());
        assertEquals(0.6, view.getZoom(), 1e-6);
        assertEquals(704, land.getDob().getY(), 0);
        assertEquals(1064, view.getSkyModel().getHeight() * view.getSkyModel().getScale(), 1);
        assertEquals(1280, view.getHeight(), 1);

        // Zoom is kept within [min, 4 min], min filling 720 px with the land less 2 x 40 x 4/3.
        float min = 720 / (1200 - 80 * 4 / 3f);
        view.setZoom(10, 360, 1280);
        assertEquals(4 * min, view.getZoom(), 1e-4);
        // Half of the scaled land's overflow: (1200 x 2.634 - 720) / 2, about 1220.5 px.
        float radius = (1200 * 4 * min - 720) / 2;
        view.shiftPan(5000, 300);
        // A large shift stops at the pan radius, and vertical pan stays at 0.
        assertEquals(radius, view.getTransform().pan.getX(), 1e-2);
        assertEquals(0, view.getTransform().pan.getY(), 0);
        assertEquals(0, land.getDob().getX(), 1);
        view.shiftPan(-20000, 0);
        // A large shift the other way stops at the opposite limit.
        assertEquals(-radius, view.getTransform().pan.getX(), 1e-2);
        view.setZoom(0.01f, 360, 1280);
        // A zoom below the minimum is raised to min.
        assertEquals(min, view.getZoom(), 1e-4);
    }

    /**
     * 400 x 300, the top half in one colour, the bottom half in another.
     */
    private static byte[] image(int top, int bottom, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(top);
        Paint paint = new Paint();
        paint.setColor(bottom);
        // SRC replaces the pixels under the rectangle. With the default mode, drawing TRANSPARENT
        // would leave the top colour showing through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(bitmap).drawRect(0, 150, 400, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 matters only for JPEG. PNG keeps the transparent half of the mask, which JPEG
        // could not.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void photoLandscapeLoadsFromItsFileAndTurnsToItsNightView() throws Exception {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName("Test");
        manifest.getDefaultView().setHorizonLevel(250);
        LandscapeManifest.OrientationInfo portrait = new LandscapeManifest.OrientationInfo();
        portrait.setPivot(new ScenePoint(200, 250));
        UndisclosedSize size = new UndisclosedSize();
        size.width = 300;
        size.height = 200;
        portrait.setUndisclosedSize(size);
        manifest.setOrientationInfo(1, portrait);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The manifest is saved and then edited as JSON to append a night view with wantSky false.
        manifest.saveJson(json);
        JSONObject withNight = new JSONObject(json.toString("UTF-8"));
        withNight.getJSONArray("views").put(new JSONObject("{id:'night',wantSky:false}"));

        File file = folder.newFile("test.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // names and data run in parallel: entry i is written with data[i].
            String[] names = {"landscape.ywlj", "photo.jpg", "mask.png", "night_photo.jpg"};
            byte[][] data = {withNight.toString().getBytes(StandardCharsets.UTF_8), image(Color.CYAN, Color.GREEN, Bitmap.CompressFormat.JPEG),
                image(Color.BLACK, Color.TRANSPARENT, Bitmap.CompressFormat.PNG), image(Color.DKGRAY, Color.DKGRAY, Bitmap.CompressFormat.JPEG)};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(data[i]);
                zip.closeEntry();
            }
        }

        assertTrue(load("file://" + file.getAbsolutePath()).isSuccess());
        LandscapeManifest loaded = landscape.info.getManifest();
        assertEquals("Test", loaded.getName());
        assertEquals(250, loaded.getDefaultView().getHorizonLevel());
        // The orientation info for key 1 must survive saving and loading unchanged.
        assertEquals(portrait, loaded.getOrientationInfo(1));
        show();
        LandscapeView day = landscape.getView();
        assertEquals("default", day.name);
        // The land takes the 400 x 300 size of the photo image.
        assertEquals(400, landscape.getLand().getWidth());
        assertEquals(300, landscape.getLand().getHeight());
        // With sky: the 300 x 200 undisclosed area across 720 px, pivot at the centre and bottom.
        assertEquals(2.4, day.getZoom(), 1e-5);
        // 300 x 2.4 = 720 px of land, aligned to the bottom, gives y = 1280 - 720 = 560.
        assertEquals(1280 - 720, landscape.getLand().getDob().getY(), 1);
        ScenePoint sky = new ScenePoint(10, 10);
        ScenePoint land = new ScenePoint(10, 200);
        // The upper point is reported outside the covered area and the lower one inside it.
        assertTrue(day.getSkyLine() != null && !day.getSkyLine().isCovered(sky) && day.getSkyLine().isCovered(land));

        showAt(NIGHT);
        // The view switch happens after the time change, so the test waits for it.
        waitFor(() -> "night".equals(landscape.getView().name));
        LandscapeView night = landscape.getView();
        assertEquals("night", night.name);
        // Without sky the night photo covers the viewport.
        assertEquals(1280 / 300f, night.getZoom(), 1e-5);
        // The night view replaces the day view in the content container, and the day view is
        // detached.
        assertTrue(night.getDob().parent == landscape.getRootPart().getContentContainer() && day.getParent() == null);

        showAt(NOON);
        // Returning to noon brings back the same day view object, not a new one.
        waitFor(() -> landscape.getView() == day);
        assertEquals(day, landscape.getView());
        assertTrue(night.getParent() == null && day.getDob().isVisible());
    }

    @Test
    public void missingLandscapeFileFailsTheLoad() {
        LandscapeLoadTask task = load("file:///nowhere/missing.yla");
        assertFalse(task.isSuccess());
        // The task's landscape is still set on failure, and its content task reports the failure
        // too.
        assertFalse(task.landscape.getContentTask().isSuccess());
    }
}
