package app.screen.main;

import android.view.ViewConfiguration;

import common.base.AppRuntime;
import core.lib.base.geom.ScenePoint;
import kit.core.widget.TouchEvent;
import scene.stage.Stage;
import ui.event.Signal;

/**
 * Vertical swipes on the stage: a touch that no widget takes, once it has moved past the touch
 * slop more up or down than sideways. The signals carry the touch; a swipe's moves include the
 * one that started it.
 */
public class SwipeHandlers {
    public final Signal<TouchEvent> onSwipeStart = new Signal<>();
    public final Signal<TouchEvent> onSwipeMove = new Signal<>();
    public final Signal<TouchEvent> onSwipeEnd = new Signal<>();
    private final ScenePoint myStartPoint = new ScenePoint();
    private final float mySlop = ViewConfiguration.get(AppRuntime.getInstance().getContext()).getScaledTouchSlop();
    private boolean myIsSwiping;

    public SwipeHandlers(Stage stage) {
        stage.getOnMotion().add(this::onMotion);
    }

    private void onMotion(TouchEvent e) {
        if (e.isStart()) {
            myStartPoint.setX(e.getX());
            myStartPoint.setY(e.getY());
            return;
        }
        if (!myIsSwiping && e.isMove()) {
            float dx = Math.abs(e.getX() - myStartPoint.getX());
            float dy = Math.abs(e.getY() - myStartPoint.getY());
            if (dy <= mySlop || dy <= dx) return;
            myIsSwiping = true;
            onSwipeStart.dispatch(e);
        }
        if (!myIsSwiping) return;
        if (e.isMove()) {
            onSwipeMove.dispatch(e);
        } else if (e.isEnd()) {
            myIsSwiping = false;
            onSwipeEnd.dispatch(e);
        }
    }

    /**
     * Where the touch of the swipe started, on the stage.
     */
    public ScenePoint getStartPoint() {
        return myStartPoint;
    }

    public boolean isSwiping() {
        return myIsSwiping;
    }
}
