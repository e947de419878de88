/*
 * Checks how an EventStage routes input. A touch goes to the visible object under the point where
 * it began and stays with it until release. A key goes to the focused object unless an
 * update-signal listener marks it handled first. EventStage.Companion.getCurrent() answers per
 * thread. The buttons are InputContainers that log their motion phases and keys into one shared
 * list, which each test compares whole.
 */
package app.stage.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kit.core.widget.KeyInputEvent;
import lib.core.input.InputContainer;
import rs.lib.gl.GlStage;
import rs.lib.gl.GlView;
import rs.lib.gl.ui.UiFocusManagerImpl;
import scene.stage.DisplayContainer;
import scene.stage.Stage;

@RunWith(RobolectricTestRunner.class)
public class EventStageTest {
    private final List<String> log = new ArrayList<>();
    private final EventStage stage = new EventStage(new Renderer());

    /**
     * Makes a 40 x 20 button at x in its parent. It logs "<name> start", "move" or "end" for
     * motion and "<name> key <code>" for keys, and marks each key handled so that dispatch reports
     * it consumed.
     */
    private InputContainer button(String name, float x) {
        InputContainer b = new InputContainer() {
            @Override
            protected void doKeyEvent(KeyInputEvent e) {
                log.add(name + " key " + e.getKeyEvent().getKeyCode());
                e.handled = true;
            }
        };
        b.name = name;
        b.setX(x);
        b.setSize(40, 20);
        b.getOnMotion().add(e -> log.add(name + (e.isStart() ? " start" : e.isMove() ? " move" : " end")));
        return b;
    }

    /**
     * Sends one single-pointer MotionEvent at stage coordinates, then recycles it because obtain
     * takes it from a pool.
     */
    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        stage.dispatchMotionEvent(e, 0);
        e.recycle();
    }

    @Test
    public void touchGoesToTheObjectUnderItsStartPoint() {
        // Two buttons side by side in a panel at (100, 50) drawn at twice the size: a covers
        // x 100..180, b x 180..260, both y 50..90.
        DisplayContainer panel = new DisplayContainer();
        panel.setX(100);
        panel.setY(50);
        panel.setScale(2);
        panel.addChild(button("a", 0));
        panel.addChild(button("b", 40));
        stage.addChild(panel);
        stage.getOnMotion().add(e -> log.add("stage " + (e.isStart() ? "start" : "other")));

        // Down at (170, 60) is panel-local ((170 − 100) / 2, (60 − 50) / 2) = (35, 5), inside a.
        // The move and up at x 200 lie over b, yet they still go to a.
        touch(MotionEvent.ACTION_DOWN, 170, 60);
        touch(MotionEvent.ACTION_MOVE, 200, 60);
        touch(MotionEvent.ACTION_UP, 200, 60);
        assertEquals(List.of("a start", "a move", "a end"), log);

        log.clear();
        touch(MotionEvent.ACTION_DOWN, 190, 85);
        touch(MotionEvent.ACTION_UP, 190, 85);
        assertEquals(List.of("b start", "b end"), log);

        // Below the buttons and on a hidden one the stage takes the touch.
        log.clear();
        // Panel-local y (95 − 50) / 2 = 22.5 is past the buttons' height of 20, so no button takes
        // it.
        touch(MotionEvent.ACTION_DOWN, 190, 95);
        panel.getChildByName("b").setVisible(false);
        touch(MotionEvent.ACTION_DOWN, 190, 85);
        assertEquals(List.of("stage start", "stage start"), log);
    }

    @Test
    public void keyGoesToTheFocusedObjectUnlessAnUpdateListenerConsumedIt() {
        InputContainer a = button("a", 0);
        InputContainer b = button("b", 100);
        stage.addChild(a);
        stage.addChild(b);
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        UiFocusManagerImpl focus = (UiFocusManagerImpl) stage.getUiManager().getFocusController();
        // With nothing focused, no object takes the key, so dispatch returns false.
        assertFalse(stage.dispatchKeyEvent(left, 0));

        focus.setFocused(b);
        assertTrue(stage.dispatchKeyEvent(left, 0));
        assertEquals(List.of("b key 21"), log);
        a.setFocusable(true);
        b.setFocusable(true);
        // Both buttons are made focusable so focus can move. a at x 0 lies left of b at x 100, so
        // focus goes to a.
        focus.moveFocusLeft();
        assertSame(a, focus.getFocused());

        stage.getUpdateSignal().add(e -> {
            if (e instanceof KeyInputEvent) {
                e.handled = true;
            }
        });
        // The update listener consumes the key before focus routing, so dispatch still reports it
        // handled but a logs nothing.
        assertTrue(stage.dispatchKeyEvent(left, 0));
        assertEquals(1, log.size());
    }

    @Test
    public void glViewMakesTheStageOfItsThread() throws InterruptedException {
        GlStage glStage = new GlStage(null, "test");
        GlView view = (GlView) glStage.getView();
        view.layout(0, 0, 320, 480);
        CountDownLatch done = new CountDownLatch(1);
        Stage[] seen = new Stage[1];
        // queueEvent runs the block on the view's GL thread, and the latch lets the test wait up
        // to five seconds for it.
        view.queueEvent(() -> {
            seen[0] = EventStage.Companion.getCurrent();
            done.countDown();
            return null;
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(glStage.getStage(), seen[0]);
        // The view's layout of 0, 0, 320, 480 gave the stage its height.
        assertEquals(480, glStage.getStage().getHeight());
        // Back on the test thread, the current stage is still the one this test instance made.
        assertSame(stage, EventStage.Companion.getCurrent());
        view.release();
    }
}
