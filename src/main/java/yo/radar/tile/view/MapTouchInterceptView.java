package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map and shows every touch to its listener before the map gets it: onIntercept on a
 * down, onTouch on every event. A down the listener claims keeps the gesture coming here even
 * when the map does not take it.
 */
public class MapTouchInterceptView extends FrameLayout {
    private MapTouchInterceptionListener listener;
    private boolean claimed;

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapTouchInterceptionListener(MapTouchInterceptionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) claimed = listener != null && listener.onIntercept(event);
        if (listener != null) listener.onTouch(event);
        return super.dispatchTouchEvent(event) || claimed;
    }
}
