/*
 * Lays out the radar time controls in one row: a play button, hidden at first, followed by the
 * timeline, which takes up the rest of the width.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import yo.app.R;

/**
 * The time bar: a play button (hidden unless set visible) and the timeline.
 */
public class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar seekBar;

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // No attributes are passed, so the button gets only the state and text that its own
        // constructor sets.
        playButton = new RadarPlayButton(context, null);
        // GONE keeps the button from taking any space until setPlayVisible(true) is called.
        playButton.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        addView(playButton, params);
        seekBar = new TimeLineSeekBar(context);
        // A width of 0 with weight 1 makes the timeline fill whatever width the button leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public TimeLineSeekBar getSeekBar() {
        return seekBar;
    }
}
