/*
 * Checks Stage basics. It maps points through nested moved, scaled and rotated containers and
 * back, finds a child by a slash path of names, sends the size signal only on real changes, and
 * keeps the frame signal's rate under Robolectric's main looper.
 */
package scene.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import core.lib.base.geom.ScenePoint;
import rs.lib.gl.util.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
    private final Stage stage = new Stage(new Renderer());

    @Test
    public void pointsRoundTripThroughAMovedScaledRotatedContainer() {
        DisplayContainer panel = new DisplayContainer();
        panel.name = "panel";
        panel.setX(100);
        panel.setY(50);
        panel.setScale(2);
        DisplayContainer inner = new DisplayContainer();
        inner.name = "inner";
        inner.setX(10);
        inner.setY(20);
        panel.addChild(inner);
        stage.addChild(panel);

        ScenePoint p = inner.localToGlobal(new ScenePoint(5, 5));
        // Local (5, 5) is (15, 25) in the panel, then (100 + 2·15, 50 + 2·25) = (130, 100) on the
        // stage.
        assertEquals(130, p.getX(), 1e-4);
        assertEquals(100, p.getY(), 1e-4);
        inner.globalToLocal(p, p);
        assertEquals(5, p.getX(), 1e-4);
        assertEquals(5, p.getY(), 1e-4);

        // A quarter turn about the pivot (5, 0) takes local (5, 10) to 10 left of the pivot.
        inner.setPivotX(5);
        inner.setRotation((float) (Math.PI / 2));
        p = inner.localToGlobal(new ScenePoint(5, 10));
        assertEquals(100, p.getX(), 1e-4);
        // The pivot lands on inner's position (10, 20), so the point is (0, 20) in the panel and
        // (100 + 2·0, 50 + 2·20) = (100, 90) on the stage.
        assertEquals(90, p.getY(), 1e-4);
        assertEquals(5, inner.globalToLocal(p, new ScenePoint()).getX(), 1e-4);
        assertEquals(inner, DisplayUtils.INSTANCE.find(stage, "panel/inner"));
    }

    @Test
    public void setSizeSignalsOnlyOnARealChange() {
        int[] count = {0};
        stage.getSizeSignal().add(e -> count[0]++);
        stage.setSize(800, 600);
        // A second call with the same size sends no signal.
        stage.setSize(800, 600);
        assertEquals(1, count[0]);
        stage.setSize(600, 800);
        assertEquals(2, count[0]);
        // A stage 600 wide by 800 high is portrait.
        assertTrue(stage.isPortrait());
    }

    @Test
    public void frameSignalFiresAtAFrameRate() {
        int[] frames = {0};
        stage.getFrameSignal().add(e -> frames[0]++);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of main-looper time must run at least 30 frames.
        assertTrue("frames in a second: " + frames[0], frames[0] >= 30);
    }
}
