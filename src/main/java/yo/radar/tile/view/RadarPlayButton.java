package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import core.lib.i18n.Localizer;
import ui.event.Signal;

/**
 * Play/pause toggle. A click in state 0 (paused) switches to 1 and dispatches playClicks; in
 * state 1 it switches back and dispatches pauseClicks.
 */
public class RadarPlayButton extends Button {
    public final Signal<Object> playClicks = new Signal<>();
    public final Signal<Object> pauseClicks = new Signal<>();
    private int actionState;

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActionState(0);
        setOnClickListener(v -> {
            if (actionState == 0) {
                setActionState(1);
                playClicks.dispatchNull();
            } else {
                setActionState(0);
                pauseClicks.dispatchNull();
            }
        });
    }

    public void setActionState(int state) {
        actionState = state;
        setText(Localizer.localize(state == 0 ? "Play" : "Pause"));
    }
}
