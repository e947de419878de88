package yo.radar.tile.view;

import android.view.MotionEvent;

/**
 * Sees the touches on the map: onIntercept on a down, onTouch on every event.
 */
public interface MapTouchInterceptionListener {
    boolean onIntercept(MotionEvent event);

    boolean onTouch(MotionEvent event);
}
