/*
 * Captures the phase and first-pointer coordinates of a MotionEvent as a stage event of type
 * "motion".
 */
package kit.core.widget;

import android.view.MotionEvent;

import engine.core.system.event.Event;

/**
 * A touch on the stage: its phase and its stage coordinates (of the first pointer).
 */
public class TouchEvent extends Event {
    private final int action;
    private final float x;
    private final float y;

    public TouchEvent(MotionEvent e, long timestamp) {
        super("motion");
        // The masked action drops the pointer index, so a second finger's down or up is neither a
        // start nor an end.
        action = e.getActionMasked();
        x = e.getX();
        y = e.getY();
    }

    public boolean isStart() {
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isMove() {
        return action == MotionEvent.ACTION_MOVE;
    }

    /**
     * A cancelled gesture counts as an end too.
     */
    public boolean isEnd() {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
