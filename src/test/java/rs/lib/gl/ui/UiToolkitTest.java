/*
 * Exercises the UI toolkit on an EventStage. A FlowLayout in a LayoutBox places the visible
 * children with gaps and paddings and sizes the box. A UiButton acts only on a press that is
 * released over it. An Animator moves a property over its duration and calls its end listener both
 * on finish and on cancel, with time moved on by idling the Robolectric main looper.
 */
package rs.lib.gl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.resource.atlas.AppResources;
import app.stage.input.EventStage;
import app.stage.input.Renderer;
import kit.core.animation.Animator;
import kit.core.animation.Lifecycle;
import kit.core.animation.LifecycleAdapter;
import kit.core.widget.IconSprite;
import rs.lib.gl.ui.layout.FlowLayout;

@RunWith(RobolectricTestRunner.class)
public class UiToolkitTest {
    private final EventStage stage = new EventStage(new Renderer());

    private static IconSprite icon(String name) {
        return new IconSprite(AppResources.getInstance().atlas.getTexture(name));
    }

    @Test
    public void flowLayoutPlacesVisibleChildrenAndSizesTheBox() {
        FlowLayout layout = new FlowLayout();
        layout.setGap(8);
        layout.setPaddingStart(16);
        layout.setPaddingEnd(10);
        layout.setAlignment(FlowLayout.CENTER);
        LayoutBox box = new LayoutBox(layout);
        IconSprite small = icon("search");
        IconSprite hidden = icon("search");
        IconSprite big = icon("pull-update-background");
        // A hidden child is left out of the row, and no gap is added for it.
        hidden.setVisible(false);
        box.addChild(small);
        box.addChild(hidden);
        box.addChild(big);
        box.apply();
        // 16 + 24 + 8 + 48 + 10; the 24 px icon is centred on the 48 px row.
        assertEquals(106, box.getWidth(), 0);
        assertEquals(48, box.getHeight(), 0);
        assertEquals(16, small.getX(), 0);
        assertEquals(12, small.getY(), 0);
        // big starts after the padding, small and the gap: 16 + 24 + 8 = 48.
        assertEquals(48, big.getX(), 0);

        // A box given a size keeps it and aligns in it, unless it fits its content.
        box.setSize(200, 60);
        layout.setAlignment(FlowLayout.END);
        box.apply();
        assertEquals(200, box.getWidth(), 0);
        // With END alignment in the 60 px height, small sits at 60 − 24 = 36.
        assertEquals(36, small.getY(), 0);
        layout.fitContent = true;
        // fitContent is a plain field, so setting it can't mark the box dirty; invalidate makes
        // the next apply lay the box out again.
        box.invalidate();
        box.apply();
        assertEquals(106, box.getWidth(), 0);
        // The box shrinks back to its content's 106 px, and END alignment in the 48 px row puts
        // small at 48 − 24 = 24.
        assertEquals(24, small.getY(), 0);
    }

    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        stage.dispatchMotionEvent(e, 0);
        e.recycle();
    }

    @Test
    public void buttonActsOnAPressReleasedOverIt() {
        UiButton button = new UiButton();
        button.setIcon(icon("ic_more_vert_white_24dp"));
        button.setPaddingStart(0);
        button.setPaddingTop(0);
        button.setWidth(40);
        button.setX(100);
        stage.addChild(button);
        button.apply();
        // 40 x (24 + 8 dp below); the icon centred in the 40 px between paddings 0 and 8.
        assertEquals(32, button.getHeight(), 0);
        List<String> log = new ArrayList<>();
        button.onAction.add(e -> log.add(e.getType()));

        // The press at (110, 10) is button-local (10, 10), so the pressed skin shows.
        touch(MotionEvent.ACTION_DOWN, 110, 10);
        assertTrue(button.getDefaultSkin().isVisible());
        // (139, 31) is still inside 100..140 by 0..32, so the release counts as an action.
        touch(MotionEvent.ACTION_UP, 139, 31);
        assertFalse(button.getDefaultSkin().isVisible());
        assertEquals(List.of("action"), log);

        touch(MotionEvent.ACTION_DOWN, 110, 10);
        // Moving to x 150, past the right edge at 140, hides the pressed skin, and the release out
        // there gives no action.
        touch(MotionEvent.ACTION_MOVE, 150, 10);
        assertFalse(button.getDefaultSkin().isVisible());
        touch(MotionEvent.ACTION_UP, 150, 10);
        assertEquals(1, log.size());
    }

    @Test
    public void animatorReachesItsTargetAfterItsDuration() {
        UiComponent view = new UiComponent();
        view.setY(10);
        Animator animator = Animator.ofFloat(view, "y");
        animator.setDuration(250);
        // The animator moves y from 10 to 110 in 250 ms.
        animator.setFloatValues(110);
        int[] ends = {0};
        animator.addListener(new LifecycleAdapter() {
            @Override
            public void onEnd(Lifecycle lifecycle) {
                ends[0]++;
            }
        });
        animator.start();
        ShadowLooper.idleMainLooper(125, TimeUnit.MILLISECONDS);
        // 125 ms is half the duration. The wide 35..85 range around the linear value of 60 leaves
        // room for easing.
        assertTrue("half way: " + view.getY(), view.getY() > 35 && view.getY() < 85);
        assertTrue(animator.isRunning());
        // 325 ms in all is past the 250 ms, so y has reached the target and the end listener has
        // run once.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(110, view.getY(), 0);
        assertFalse(animator.isRunning());
        assertEquals(1, ends[0]);

        // A cancel stops where it is and ends it too.
        animator.setFloatValues(0);
        // The second run starts at the 110 the first run reached and heads for 0.
        animator.start();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        animator.cancel();
        float y = view.getY();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(y, view.getY(), 0);
        assertEquals(2, ends[0]);
    }
}
