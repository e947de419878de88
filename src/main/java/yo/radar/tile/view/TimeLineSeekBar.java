package yo.radar.tile.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.time.TimeUtil;

/**
 * The timeline: the weather strip, a seek bar with one step per moment and the labels of "now"
 * and of the whole local hours under it (a label that would overlap one already placed is left
 * out). Drags on another view reach it through startTouch, handleTouch and endTouch; they count
 * as the user's. Rounding mode 0 takes a touch to the nearest moment, 1 (the default) to the
 * moment at or before it.
 */
public class TimeLineSeekBar extends LinearLayout {
    private static final long HOUR_MS = 3600000L;

    public interface OnSeekListener {
        void onStartTracking(SeekBar seekBar);

        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * The seek bar of the timeline.
     */
    public static class Track extends SeekBar {
        Track(Context context) {
            super(context);
        }

        public SeekBar getSeekBar() {
            return this;
        }
    }

    private final WeatherCellsBar cellsBar;
    private final Track track;
    private final FrameLayout labels;
    private final List<TimeLineEntry> labelEntries = new ArrayList<>();
    private OnSeekListener listener;
    private int roundingMode = 1;
    private float timeZone;
    private boolean touching;

    public TimeLineSeekBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        cellsBar = new WeatherCellsBar(context);
        addView(cellsBar);
        track = new Track(context);
        addView(track, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        labels = new FrameLayout(context);
        addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        track.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onProgressChanged(seekBar, progress, fromUser || touching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTracking(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    /**
     * HH:mm of a local time given as ms (the time zone is already added, so it is read as UTC).
     */
    public static String formatLabel(long localMs) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(localMs);
    }

    public void setRoundingMode(int mode) {
        roundingMode = mode;
    }

    /**
     * Hours from GMT of the shown location, for finding its whole hours.
     */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public void setMax(int max) {
        track.setMax(max);
    }

    public void setProgress(int progress) {
        track.setProgress(progress);
    }

    public void setProgressChangeListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public void setValues(List<TimeLineEntry> entries) {
        labels.removeAllViews();
        labelEntries.clear();
        for (TimeLineEntry entry : entries) {
            if (!entry.isNow && TimeUtil.toLocal(entry.timestamp, timeZone) % HOUR_MS != 0) continue;
            TextView label = new TextView(getContext());
            label.setText(entry.label);
            label.setTextColor(Color.WHITE);
            label.setTextSize(12);
            labels.addView(label, entry.isNow ? 0 : labels.getChildCount(), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            labelEntries.add(entry.isNow ? 0 : labelEntries.size(), entry);
        }
    }

    public WeatherCellsBar getWeatherCellsBar() {
        return cellsBar;
    }

    public Track getSeekBar() {
        return track;
    }

    public void startTouch() {
        touching = true;
        if (listener != null) listener.onStartTracking(track);
    }

    /**
     * Moves the seek bar to the moment under the event's screen x.
     */
    public void handleTouch(MotionEvent event) {
        int[] location = new int[2];
        track.getLocationOnScreen(location);
        float width = track.getWidth() - track.getPaddingLeft() - track.getPaddingRight();
        float steps = (event.getRawX() - location[0] - track.getPaddingLeft()) / width * track.getMax();
        int progress = roundingMode == 0 ? Math.round(steps) : (int) Math.floor(steps);
        track.setProgress(Math.max(0, Math.min(track.getMax(), progress)));
    }

    public void endTouch() {
        touching = false;
        if (listener != null) listener.onStopTrackingTouch(track);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        float width = track.getWidth() - track.getPaddingLeft() - track.getPaddingRight();
        List<View> placed = new ArrayList<>();
        for (int i = 0; i < labels.getChildCount(); i++) {
            View label = labels.getChildAt(i);
            float x = track.getPaddingLeft() + labelEntries.get(i).fraction * width - label.getWidth() / 2f;
            label.setTranslationX(x);
            boolean free = true;
            for (View other : placed) {
                free &= x + label.getWidth() <= other.getTranslationX() || x >= other.getTranslationX() + other.getWidth();
            }
            label.setVisibility(free ? VISIBLE : INVISIBLE);
            if (free) placed.add(label);
        }
    }
}
