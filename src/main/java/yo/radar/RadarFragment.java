/*
 * Shows a radar map. It reads radar settings from the launching intent, sets up a Google map and
 * hands it to a TileOverlayController, which loads radar tiles for a series of time moments. Once
 * the overlays are ready, it builds a seek bar timeline with one step per moment and loads current
 * and forecast weather for the location. It then fills a row of weather cells whose edges are
 * turned into timestamps through spans between moments. Scene modes swap the content layout
 * between loading and main views, and isDestroyed, set in onDestroyView, makes late callbacks
 * return early.
 */
package yo.radar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import androidx.transition.Scene;

import java.util.ArrayList;
import java.util.List;

import common.base.AppRuntime;
import app.core.lib.ErrorReporter;
import lib.core.Flags;
import lib.core.android.display.DeviceUtils;
import lib.core.android.display.DisplayUtils;
import common.base.collections.CollectionUtil;
import lib.core.engine.Debug;
import kit.core.display.event.SignalListener;
import task.core.Task;
import app.lib.runtime.task.TaskGroup;
import core.lib.i18n.Localizer;
import lib.core.work.Work;

import app.ui.fragment.BaseFragment;
import app.view.util.anim.Views;

import rs.lib.time.TimeUtil;
import rs.lib.util.Assert;
import rs.lib.util.ScreenUtils;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.license.LicenseInfo;
import yo.host.purchase.PurchaseLauncher;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.radar.model.Period;
import yo.radar.model.RadarConfig;
import yo.radar.model.RadarLayer;
import yo.radar.model.TileCallback;
import yo.radar.model.TileOverlayController;
import yo.radar.model.geo.RadarRegion.LocationCategory;
import yo.radar.tile.view.MapTouchInterceptView;
import yo.radar.tile.view.RadarPlayButton;
import yo.radar.tile.view.RadarTimeControlBar;
import yo.radar.tile.view.TimeLineEntry;
import yo.radar.tile.view.TimeLineSeekBar;
import yo.radar.tile.view.WeatherCell;
import yo.radar.tile.view.WeatherCellsBar;
import yo.radar.util.AppInfo;
import lib.core.Logger;
import yo.widget.WidgetShapes;

public class RadarFragment extends BaseFragment {
    private static final String TAG = AppInfo.LOG_TAG + "::RadarFragment";
    private ViewGroup contentView;
    private TextView tileStatsText;
    private GoogleMap googleMap;
    private TextView memStatsText;
    /**
     * Set in onMapReady after the camera is positioned and cleared in onDestroyView; onStart
     * requests the map only while it is false.
     */
    private boolean mapReady;
    private SupportMapFragment mapFragment;
    private TextView timeBadge;
    /**
     * Created in onMapReady and disposed in onDestroyView; the handlers below dereference it, so
     * they are meant to run between those two points.
     */
    private TileOverlayController tileController;
    // the fragments is closed and need to be fully destroyed
    private boolean isDestroyed;
    /**
     * Built anew each time the overlays become ready with more than one moment; its time zone
     * drives the time labels and its weather feeds the cells.
     */
    private Location location;
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * Becomes true once the weather load group finishes; until then onLoadingFinished leaves the
     * scene as it is.
     */
    private boolean dataReady;
    /**
     * Replaced as a whole by prepareWeatherCells; it stays null until the first build, which keeps
     * weatherChangeListener idle.
     */
    private List<WeatherCell> weatherCells;
    private RadarPlayButton topPlayButton;
    /**
     * Starts as the portrait top button and is switched to the control bar's button when
     * updateControls shows play in the bar.
     */
    private RadarPlayButton playButton;
    private Button retryButton;
    private Button buyButton;
    private View legendView;
    private String locationId;
    private String baseUrl = null;
    private String networkId = null;
    private String contentProviderId = null;
    /**
     * Non-null only while weather is loading, so onDestroyView can cancel it.
     */
    private TaskGroup loadTaskGroup;
    private int apiVersion = 1;
    /**
     * Starts at -1, a mode layoutForMode does not map, so the first setSceneMode call always
     * enters a scene.
     */
    private int sceneMode = -1;
    private RadarTimeControlBar timeControlBar;
    private View bottomSection;
    private boolean isLandscape;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; the stats refresh loops use it.
     */
    private Handler handler = new Handler();
    private MapTouchInterceptView mapTouchInterceptView;
    private View touchInterceptorView;
    private int counter = 0;
    private LocationCategory locationCategory = LocationCategory.UNITED_STATES;
    /**
     * Registered on onOverlaysReady in onMapReady and removed in onDestroyView. With at least two
     * moments it creates the radar Location, switches to the main scene, fills the timeline,
     * slides the controls in and starts the weather load. With zero or one moment it does nothing,
     * which also keeps the timeline and span fractions from using a step of 1/0.
     */
    private SignalListener tileOverlayListener = new SignalListener() {
        @Override
        public void onEvent(Object eventObject) {
            Assert.checkNotNull(tileController, "myTileOverlayController is null already");
            // A null controller is reported together with whether this runs on the main thread,
            // and the event is then dropped.
            if (tileController == null) {
                String errorMessage = String.format("%s, isMain=%b", "myTileOverlayController is null already", AppRuntime.getInstance().isMainThread());
                ErrorReporter.reporter.report(new IllegalStateException(errorMessage));
                return;
            }
            List<Period> moments = tileController.getMoments();
            if (moments.size() <= 1) {
                return;
            }
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            // A fresh Location with the id resolved from the intent; updateControls and
            // loadWeather below both read it.
            location = new Location(lm, "radar");
            location.setId(locationId);
            setSceneMode(1);
            updateControls();
            showControls();

            loadWeather();
        }
    };

    // The location's weather is read from the cache after its loads have finished, so once the
    // cells are built they are built again on each change.
    private SignalListener weatherChangeListener = e -> {
        if (weatherCells != null && !isDestroyed) {
            prepareWeatherCells(tileController.getMoments());
            updateWeatherCells();
        }
    };

    public RadarFragment() {
        setRetainInstance(false);
        setName("RadarFragment");
    }

    /**
     * Asks Google Play services for availability and, on any result other than SUCCESS, shows the
     * library's error dialog with an empty cancel handler.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorDialogFragment(getActivity(), result, 11, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            return true;
        }
        return true;
    }

    /**
     * Needs location and tileController set, so it runs from tileOverlayListener. Premium users,
     * or debug builds, get a play button: in the bar when landscape, at the top when portrait. It
     * then maps each moment to a timeline entry and places the thumb on the now moment. Play,
     * pause and seek events are routed to the controller, and the weather cells are sized to
     * match.
     */
    private void updateControls() {
        LicenseInfo li = Host.getInstance().getModel().getLicenseInfo();
        boolean isPremium = Debug.enabled || li.isPurchased();
        boolean playVisible = isLandscape && isPremium;
        timeControlBar.setPlayVisible(playVisible);
        if (playVisible) {
            playButton = timeControlBar.getPlayButton();
        }
        topPlayButton.setVisibility(!isLandscape && isPremium ? View.VISIBLE : View.GONE);
        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();
        // For the listed Foreca layers the seek bar rounding mode is set to 0; other layers keep
        // the bar's default.
        switch (tileController.getRadarLayer()) {
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_NA_RADAR:
            case FORECA_JAPAN_RADAR:
            case FORECA_EU_RADAR:
                seekBar.setRoundingMode(0);
                break;
        }
        seekBar.setTimeZone(location.getInfo().getTimeZone());

        List<Period> periods = tileController.getMoments();
        // With no moments the listeners below are not attached and the cell sizes are not applied.
        if (periods.isEmpty()) {
            return;
        }
        final String live = Localizer.localize("LIVE");
        final List<TimeLineEntry> entries = new ArrayList<>();
        // Index of the first moment flagged as now; it becomes the initial thumb position.
        int progressIndex = CollectionUtil.indexOfFirst(periods, new CollectionUtil.ItemMatcher<Period>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        // One seek step per moment, so progress runs from 0 to size minus 1 and is used directly
        // as an index into the moments elsewhere.
        seekBar.setMax(periods.size() - 1);
        CollectionUtil.forEachIndexed(periods, new CollectionUtil.ItemCallback<Period>() {
            @Override
            public void run() {
                Period period = item;
                String label = period.isNow ? live : TimeLineSeekBar.formatLabel(TimeUtil.toLocal(period.getTimestamp(), location.getInfo().getTimeZone()));
                // Places the entry along the bar: with 5 periods, index 2 gives 2/4 = 0.5, the
                // middle.
                float interpolateTime = (float) index / (periods.size() - 1);
                entries.add(new TimeLineEntry(label, period.isNow, period.getTimestamp(), interpolateTime));
            }
        });
        seekBar.setValues(entries);
        seekBar.setProgress(progressIndex);
        // Play and pause taps go to the controller, through whichever button playButton currently
        // holds.
        playButton.playClicks.add(a -> tileController.onPlayClick());
        playButton.pauseClicks.add(a -> tileController.onPauseClick());
        seekBar.setProgressChangeListener(new TimeLineSeekBar.OnSeekListener() {
            @Override
            public void onStartTracking(SeekBar seekBar) {
                RadarFragment.this.onStartTracking(seekBar);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RadarFragment.this.onSeekProgress(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RadarFragment.this.onSeekStop(seekBar);
            }
        });

        // Cell sizes come from screen metrics, not from the laid-out bar, so they can be applied
        // before layout; the wrapper is then asked to lay out again.
        CellMetrics metrics = computeCellLayout();
        WeatherCellsBar weatherCellsBar = seekBar.getWeatherCellsBar();
        weatherCellsBar.setCellWidth((int)metrics.width);
        weatherCellsBar.setCellHorizontalPadding((int)metrics.padding);
        findViewById(R.id.control_wrapper).requestLayout();
    }

    // Width of a weather cell and the horizontal padding that follows it.
    private class CellMetrics {
        private final float width;
        private final float padding;

        public CellMetrics (float cellWidth, float horizontalPadding) {

            width = cellWidth;
            padding = horizontalPadding;
        }

        public float totalWidth () {
            return width + padding;
        }
    }

    /**
     * Cells are a tenth of the available width, and portrait uses them with no padding. In
     * landscape, when the bar fits more than 10 cells, the extra width becomes 10 gaps, but a gap
     * over 30% of a cell is replaced by 20% of a cell plus a share of the leftover. Example with
     * 100-wide cells: a 1200 bar gives gaps of 200/10 = 20 (ratio 0.2), so (100, 20). A 1500 bar
     * gives gaps of 50 (ratio 0.5), so gap 20, step 120, remainder 1500 % 120 = 60, count
     * round(12.5) = 13, gap 20 + 60/13 ≈ 24.6.
     */
    private CellMetrics computeCellLayout () {
        float desiredWidth = computeAvailableWidth() / 10;
        CellMetrics metrics = new CellMetrics(desiredWidth, 0);

        if (!isLandscape) {
            return metrics;
        }
        float seekbarWidth = computeSeekBarWidth(false);
        // Rounded, so a bar holding 10.4 cells still counts as 10 and keeps the unpadded layout.
        int cellCount = Math.round (seekbarWidth / desiredWidth);

        if (cellCount <= 10) {
            return metrics;
        }

        float spaceLength = seekbarWidth - 10 * desiredWidth;
        float spaceWidth = spaceLength / 10;

        float proportion = spaceWidth / desiredWidth;
        if (proportion <= .3f) {
            return new CellMetrics(desiredWidth, spaceWidth);
        }

        // spread the leftover width between the cells
        spaceWidth = .2f * desiredWidth;
        float total = desiredWidth + spaceWidth;
        float remainder = seekbarWidth % total;
        cellCount = Math.round(seekbarWidth / total);
        spaceWidth = spaceWidth + remainder/cellCount;
        metrics = new CellMetrics(desiredWidth, spaceWidth);

        return metrics;
    }

    /**
     * Number of padded cells that fit the seek bar: for a 1500 bar and metrics (100, 24.6) this is
     * round(1500 / 124.6) = 12. prepareWeatherCells splits the timeline into this many cells.
     */
    private int computeCellCount () {
        CellMetrics metrics = computeCellLayout();

        float seekbarWidth = computeSeekBarWidth(false);
        float cellWidth = metrics.totalWidth();
        return Math.round(seekbarWidth / cellWidth);
    }

    /**
     * Uses the screen's shorter side, so the result is the same in both orientations, and
     * subtracts twice the sum of the 9.5 dp and 16 dp paddings, which is 51 dp.
     */
    private float computeAvailableWidth () {
        AppRuntime app = AppRuntime.getInstance();
        Context context = app.getContext();
        int[] dims = ScreenUtils.getScreenSize(context);
        float width = Math.min(dims[0], dims[1]);

        int buttonRightMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float buttonSize = DisplayUtils.dp(context, 48);
        float leftPadding = DisplayUtils.dp(context, 9.5f);
        float rightPadding = DisplayUtils.dp(context, 16);
        return width - (leftPadding + rightPadding) * 2;
    }

    /**
     * Starts from the first screen dimension, or the shorter side when useShortSide is set.
     * Otherwise, in landscape with DeviceUtils reporting system bar side 2, the system bar width
     * is removed. Landscape also removes the action button margin and its 48 dp size, and every
     * case removes 51 dp of paddings. At density 2, a 2000 px landscape width with a 32 px margin
     * and no bar deduction gives 2000 - 32 - 96 - 102 = 1770.
     */
    private float computeSeekBarWidth(boolean useShortSide) {
        Context context = AppRuntime.getInstance().getContext();
        int[] dims = ScreenUtils.getScreenSize(context);
        float width = dims[0];
        if (useShortSide) {
            width = Math.min(dims[0], dims[1]);
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceUtils.getSystemBarSide(context) == 2) {
            width -= DeviceUtils.getSystemBarWidth(context);
        }
        float buttonMargin = getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float buttonSize = DisplayUtils.dp(context, 48);
        float leftPadding = DisplayUtils.dp(context, 9.5f);
        float rightPadding = DisplayUtils.dp(context, 16);
        return (isLandscape ? width - buttonMargin - buttonSize : width) - (leftPadding + rightPadding) * 2;
    }

    /**
     * Returns null for an empty list. Otherwise it returns the first interval with the highest Cwf
     * precipitation priority, because only a strictly higher priority replaces the current pick,
     * so ties keep the earlier interval.
     */
    private static WeatherInterval findPrimaryInterval(List<WeatherInterval> intervals) {
        WeatherInterval result = intervals.isEmpty() ? null : intervals.get(0);
        if (intervals.size() == 0) {
            return result;
        }
        for (int i = 0; i < intervals.size(); i++) {
            WeatherInterval w = intervals.get(i);
            if (Cwf.getPrecipPriority(w.getWeather().sky.precipitation.mode) > Cwf.getPrecipPriority(result.getWeather().sky.precipitation.mode)) {
                result = w;
            }
        }
        return result;
    }

    /**
     * Hands the current list to the bar, which is null before the first build.
     */
    private void updateWeatherCells() {
        timeControlBar.getSeekBar().getWeatherCellsBar().setWeatherCells(weatherCells);
    }

    /**
     * One stretch of the timeline between two consecutive moments, given both as fractions of the
     * bar (0 to 1) and as the periods at its ends.
     */
    private static class TimeSpan {
        public float startFraction;
        public float endFraction;
        public Period startPeriod;
        public Period endPeriod;

        /**
         * Maps a bar fraction inside the span to a timestamp, rounding the position to a whole
         * percent first. Example: span 0.25 to 0.5, duration 600000 and fraction 0.3 give 0.05 /
         * 0.25 = 20%, so start + 120000. A fraction at startFraction yields the start timestamp,
         * and one at endFraction yields the end timestamp.
         */
        public long interpolateTime (float fraction) {
            float endRange = endFraction - startFraction;
            float progressRange = fraction - startFraction;
            int progressPercent = Math.round(progressRange / endRange * 100);
            long durationTime = endPeriod.getTimestamp() - startPeriod.getTimestamp();
            long progressTime = durationTime * progressPercent / 100;
            return startPeriod.getTimestamp() + progressTime;
        }

        @Override
        public String toString() {
            return String.format("[%s,%s,%s,%s]", Float.toString(startFraction), Float.toString(endFraction), startPeriod.getTimeLabel(), endPeriod.getTimeLabel());
        }

        /**
         * True when either endpoint of the given range lies in the span, bounds included. This is
         * enough because timeAt is only asked for a cell's two endpoints.
         */
        public boolean contains(float start, float end) {
            return inRange(start, startFraction, endFraction) || inRange(end, startFraction, endFraction);
        }

        public static final boolean inRange(float t, float start, float end) {
            return t >= start && t <= end;
        }
    }

    /**
     * The spans touched by one weather cell; timeAt converts the cell's start and end fractions to
     * timestamps.
     */
    private static class TimeSpanGroup {
        private List<TimeSpan> spans = new ArrayList<>();

        public void addSpan(TimeSpan span) {
            spans.add(span);
        }

        /**
         * Returns -1 when no span in the group covers the fraction; prepareWeatherCells stops the
         * build on that value.
         */
        public long timeAt(float fraction) {
            TimeSpan span = findSpan(fraction, spans);
            if (span == null) {
                return -1;
            }
            return span.interpolateTime(fraction);
        }

        /**
         * First match in list order wins, so at a shared boundary the earlier span answers. Its
         * end timestamp equals the next span's start, so the result is the same either way.
         */
        public static TimeSpan findSpan(float fraction, List<TimeSpan> spans) {
            for (int i = 0; i < spans.size(); i++) {
                TimeSpan span = spans.get(i);
                if (TimeSpan.inRange(fraction, span.startFraction, span.endFraction)) {
                    return span;
                }
            }
            return null;
        }
    }

    /**
     * Collects, in timeline order, the spans that hold the cell's start or end; returns null
     * rather than an empty group when none match.
     */
    private TimeSpanGroup groupRanges(float start, float end, List<TimeSpan> spans) {
        TimeSpanGroup result = null;
        for (int i = 0; i < spans.size(); i++) {
            TimeSpan span = spans.get(i);
            if (span.contains(start, end)) {
                if (result == null) {
                    result = new TimeSpanGroup();
                }
                result.addSpan(span);
            }
        }
        return result;
    }

    /**
     * n moments give n - 1 spans of equal width 1/(n - 1); with 5 moments the spans are 0-0.25,
     * 0.25-0.5, 0.5-0.75 and 0.75-1. Needs at least two moments, which tileOverlayListener checks
     * before the weather load starts.
     */
    private List<TimeSpan> buildSpans(List<Period> periods) {
        List<TimeSpan> spans = new ArrayList<>();
        float stepFraction = 1f / (periods.size() - 1);
        for (int i = 0; i <= periods.size() - 2; i++) {
            TimeSpan span = new TimeSpan();
            span.startPeriod = periods.get(i);
            span.endPeriod = periods.get(i + 1);
            span.startFraction = i * stepFraction;
            span.endFraction = span.startFraction + stepFraction;
            spans.add(span);
        }
        return spans;
    }

    /**
     * Splits the bar into computeCellCount equal cells and turns each cell's edges into timestamps
     * through the moment spans. Each cell gets the icon of the forecast interval with the
     * strongest precipitation in that window, and the cell holding the now moment may show current
     * weather instead. The new list replaces weatherCells only after every cell is built.
     */
    private void prepareWeatherCells(List<Period> periods) {
        int cellCount = computeCellCount();
        List<WeatherCell> weatherCells = new ArrayList<>(cellCount);
        float cellWidth = 1f / cellCount;
        Period nowPeriod = CollectionUtil.find(periods, new CollectionUtil.ItemMatcher<Period>() {
            @Override
            protected boolean condition() {
                return getItem().isNow;
            }
        });
        LocationWeather weather = location.weather;
        CurrentWeather currentWeather = weather.current;
        ForecastWeather forecastWeather = weather.forecast;
        List<WeatherInterval> forecastIntervals = forecastWeather.getForecastIntervals();
        List<TimeSpan> timeSpans = buildSpans(periods);
        String data = TextUtil.buildMessage("cellCount=", Integer.toString(cellCount), "iconWidth=", Float.toString(cellWidth), "timeRanges=", Integer.toString(timeSpans.size()));
        Logger.info(TAG, "prepareWeatherCellsData: %s", data);
        for (int i = 0; i < cellCount; i++) {
            float cellStart = i * cellWidth;
            float cellEnd = cellStart + cellWidth;
            // Summing float widths can leave the last edge slightly off 1, which could fall
            // outside every span, so it is pinned to 1.
            if (i == cellCount - 1) {
                if (cellEnd != 1f) {
                    Logger.info(TAG, "prepareWeatherCellsData: setting cellEnd to 1.0 instead of %f", cellEnd);
                    cellEnd = 1f;
                }
            }
            TimeSpanGroup group = groupRanges(cellStart, cellEnd, timeSpans);
            long startTime = group.timeAt(cellStart);
            long endTime = group.timeAt(cellEnd);
            // Only the end time is checked. Returning here keeps the previous weatherCells unless
            // strict debugging throws first.
            if (endTime == -1) {
                // this should NOT happen
                if (Debug.strict) {
                    throw new IllegalStateException("Range sequences does NOT contain value");
                }
                return;
            }
            WeatherCell cell = new WeatherCell();
            // Half-open window: a now moment exactly on a cell's end belongs to the next cell.
            boolean isNowTimeSpan = nowPeriod.getTimestamp() >= startTime && nowPeriod.getTimestamp() < endTime;

            List<WeatherInterval> intervals = forecastWeather.findForecastIntervals(startTime, endTime);
            // finds interval with most severe precipitation mode
            WeatherInterval forecastInterval = findPrimaryInterval(intervals);
            // With no forecast interval in the window, the cell keeps its default icon id.
            if (forecastInterval != null) {
                cell.iconResId = iconFor(forecastInterval.getWeather());
            }
            if (isNowTimeSpan) {
                MomentWeather momentWeather = currentWeather.weather;
                boolean hasCurrentWeather = momentWeather.have;
                if (hasCurrentWeather) {
                    String currentPrecipMode = momentWeather.sky.precipitation.mode;
                    String forecastMode = forecastInterval == null ? null : forecastInterval.getWeather().sky.precipitation.mode;
                    // Current weather wins when it has a precipitation mode and either there is no
                    // forecast mode or the forecast's Cwf priority is not higher than the current
                    // one.
                    boolean hasPrecip =  currentPrecipMode != null & (forecastMode == null || currentPrecipMode != null && Cwf.getPrecipPriority(forecastMode) <= Cwf.getPrecipPriority(currentPrecipMode));
                    // Null modes are reported with the weather object attached, but they do not
                    // stop the build.
                    if (currentPrecipMode == null) {
                        Crashlytics.setString("currentWeather", currentWeather == null ? null : currentWeather.toString());
                        Crashlytics.logException(new IllegalStateException("Current precip mode is null"));
                    }
                    if (forecastInterval != null && forecastMode == null) {
                        Crashlytics.setString("forecastInterval", forecastInterval == null ? null : forecastInterval.toString());
                        Crashlytics.logException(new IllegalStateException("Forecast precip mode is null"));
                    }
                    if (hasPrecip) {
                        cell.iconResId = iconFor(momentWeather);
                    }
                }
            }

            weatherCells.add(cell);
        }

        // In validation builds, logs whether any cell is non-empty.
        if (Debug.validate) {
            CollectionUtil.ItemMatcher<WeatherCell> predicate = new CollectionUtil.ItemMatcher<WeatherCell>() {
                @Override
                protected boolean condition() {
                    return !getItem().isEmpty();
                }
            };

            boolean hasPrecip = CollectionUtil.find(weatherCells, predicate) != null;

            ErrorReporter.log(TAG, "prepareWeatherCellsData: nonEmpty=%b", hasPrecip);
        }

        this.weatherCells = weatherCells;
    }

    /**
     * Adds the picker's daytime icon index to the resource id looked up for "shape", so it relies
     * on the icon drawables having consecutive ids from that base. One color large icon is then
     * swapped for its plain large counterpart.
     */
    private int iconFor(MomentWeather weather) {
        int id = WidgetShapes.getResourceId("shape");

        int iconDay = iconPicker.pickForDayTime(weather, false);
        id += iconDay;

        if (id == R.drawable.weather_icons_color_large_15) {
            id = R.drawable.weather_icons_large_15;
        }
        return id;
    }

    /**
     * Assigns the current and forecast providers and subscribes weatherChangeListener to both. It
     * then runs a task group that loads current weather, loads the forecast and builds the cells
     * from the moments captured here. When the group finishes, unless the view is gone, dataReady
     * is set, the main scene is entered and the cells are pushed to the bar; success is only
     * logged.
     */
    private void loadWeather() {
        Logger.debug(TAG, "loadWeather: %s", locationId);
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        current.setProviderId("foreca-nowcasting");
        forecast.setProviderId("foreca");
        // These listeners rebuild the cells on later weather changes, but only once weatherCells
        // exists.
        current.onChange.add(weatherChangeListener);
        forecast.onChange.add(weatherChangeListener);

        loadTaskGroup = new TaskGroup();
        WeatherRequest currentRequest = current.createRequest();
        WeatherLoadTask loadCurrentTask = new WeatherLoadTask(currentRequest);
        loadTaskGroup.add(loadCurrentTask, true, Task.Companion.main());

        WeatherRequest forecastRequest = forecast.createRequest();
        WeatherLoadTask loadForecastTask = new WeatherLoadTask(forecastRequest);
        loadTaskGroup.add(loadForecastTask, true, Task.Companion.main());

        // Captured before the tasks run, so the cells use the moments present when loading starts.
        final List<Period> periods = tileController.getMoments();
        Work mainTask = new Work<Object>() {
            @Override
            protected void doRun() {
                Logger.debug(TAG, "prepareWeatherCellsData: doRun");
                // The step can run after onDestroyView, when location has been disposed and set to
                // null.
                if (isDestroyed) {
                    return;
                }
                prepareWeatherCells(periods);
            }

        };
        loadTaskGroup.add(mainTask, false, Task.Companion.main());
        loadTaskGroup.getOnFinishSignal().add(a -> {


            boolean success = !loadTaskGroup.isCancelled() && loadTaskGroup.isSuccess();
            // Cleared here, so onDestroyView no longer finds a group to cancel.
            loadTaskGroup = null;
            Logger.info(TAG, "preparing data finished: success=%b", success);
            if (isDestroyed) {
                return;
            }
            dataReady = true;
            setSceneMode(1);
            updateWeatherCells();
        });

        loadTaskGroup.start();
    }

    private void unsupportedOperation() {
        throw new Error("NOT implemented");
    }

    /**
     * Tints both the indeterminate and the determinate drawables with SRC_IN, so the bar takes the
     * radar colour while keeping its shape.
     */
    private void setupProgressBar() {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
        progressBar.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    /**
     * Makes the bottom section visible before starting the slide-up animation. When the animation
     * starts, the touch interceptor is sized to the control wrapper's height; the landscape legend
     * appears only when it ends.
     */
    private void showControls () {
        bottomSection.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View controlWrapper = findViewById(R.id.control_wrapper);
                ViewGroup.LayoutParams layoutParams = touchInterceptorView.getLayoutParams();
                layoutParams.height = controlWrapper.getHeight();
                touchInterceptorView.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLandscape) {
                    legendView.setVisibility(View.VISIBLE);
                }
        }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomSection.startAnimation(anim);
    }

    /**
     * Shows the heap limit and the heap currently allocated, in MB (268435456 bytes / 1048576 =
     * 256). It re-posts itself every 1000 ms until isDestroyed is set.
     */
    private void updateMemStats() {
        String status = "Memmory stats.\nTotal: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB\nConsumed: " + (Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB\nExamplesoft support team.");
        memStatsText.setText(status);
        handler.postDelayed(()->{
            if (isDestroyed) {
                return;
            }
            updateMemStats();
        },1000);
    }

    /**
     * Shows 0 for both counts when no controller exists, and refreshes every 1000 ms until
     * isDestroyed is set.
     */
    private void updateTileStats () {
        int totalTiles = tileController == null ? 0 : tileController.getRequestedTileCount();
        int totalRequests = tileController == null ? 0 : tileController.getRequestCount();
        String status = "Tiles stats.\ntotal count: " + totalTiles + "\nrequest count: " + totalRequests;
        tileStatsText.setText(status);
        handler.postDelayed(()->{
            if (isDestroyed) {
                return;
            }
            updateTileStats();
        },1000);
    }

    @Override
    public void onDestroyView() {
        Logger.info(TAG, "onDestroyView");
        isDestroyed = true;
        Crashlytics.setBool("myIsDestroyed", true);
        if (loadTaskGroup != null) {
            loadTaskGroup.cancel();
            loadTaskGroup = null;
        }

        if (tileController != null) {
            tileController.onOverlaysReady.remove(tileOverlayListener);
            tileController.dispose();
            tileController = null;
        }
        mapTouchInterceptView.setMapTouchInterceptionListener(null);
        if (googleMap != null) {
            googleMap.clear();
        }
        googleMap = null;
        mapReady = false;
        if (location != null) {
            location.dispose();
            location = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean result = checkPlayServices();
        if (!mapReady && result) {
            mapFragment.getMapAsync(gMap->{onMapReady(gMap);});
        }
    }

    @Override
    public void onStop() {
        if (tileController != null) {
            tileController.onStop();
        }
        if (timeControlBar != null) {
            playButton.setActionState(0);
        }
        super.onStop();
    }

    /**
     * Does nothing when the mode is already current, so the repeated setSceneMode(1) calls from
     * several callbacks enter that scene once. Otherwise it gets the scene for the mode's layout
     * in contentView and enters it.
     */
    private void setSceneMode(int mode) {
        if (mode == sceneMode) {
            return;
        }
        sceneMode = mode;
        int layoutId = layoutForMode(mode);
        Scene scene = Scene.getSceneForLayout(contentView, layoutId, getActivity());
        applyScene(mode, scene);
    }

    private void onExitScene(int mode) {
    }

    /**
     * Modes 3, 1 and 4 map to the loading, main and demo layouts; any other mode yields 0.
     */
    private int layoutForMode(int mode) {
        switch (mode) {
            case 3:
                return R.layout.scene_map_loading;

            case 1:
                return R.layout.scene_map_main;

            case 4:
                return R.layout.scene_demo;
        }
        return 0;
    }

    /**
     * Scene.enter puts the layout into the scene root and then runs the enter action, so
     * onModeChanged sees the new views.
     */
    private void applyScene(final int mode, Scene scene) {
        scene.setExitAction(() -> onExitScene(mode));
        scene.setEnterAction(()->{onModeChanged(mode);});
        scene.enter();
    }

    /**
     * Fills the three legend sections for rain, sleet and snow. Each gets a left-to-right gradient
     * from its colour row, flipped for right-to-left layouts, with rounded corners and a localized
     * title. When Flags.enabled is set, the sleet gradient is resized to the title width less
     * twice the base margin, but never below 60 dp.
     */
    private void setupLegend (View legendView) {
        int[] idsInOrder = new int[] { R.id.section_1, R.id.section_2, R.id.section_3 };
        int[][] colors = {
                {0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32, 0xFF005F28, 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C},
                {0xFFFFC8DE, 0xFF8C0A69},
                {0xFF3CF0FA, 0xFF050055}
        };
        String[] names = new String[] { Localizer.localize("Rain"), Localizer.localize("Sleet"), Localizer.localize("Snow") };
        for (int i = 0; i < idsInOrder.length; i++) {
            View section = legendView.findViewById(idsInOrder[i]);
            View image = section.findViewById(R.id.image);
            // Each call builds a new colors array, so flipping rows in place does not build up
            // across calls.
            int[] colorList = colors[i];
            mirrorForRtl(colorList);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorList);
            gd.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));

            image.setBackground(gd);
            TextView titleView = (TextView)section.findViewById(R.id.title);
            titleView.setText(names[i]);

            if (i == 1 && Flags.enabled) {
                titleView.measure(0, 0);
                int width = titleView.getMeasuredWidth();
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                int padding = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
                layoutParams.width = Math.max((int) DisplayUtils.dp(getActivity(), 60), width - padding * 2);
                image.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Reverses the array in place when the is_rtl resource is true; with an odd length the middle
     * entry stays, so a, b, c becomes c, b, a.
     */
    private void mirrorForRtl (int[] colors) {
        boolean rtl = getResources().getBoolean(R.bool.is_rtl);
        if (!rtl) {
            return;
        }
        for (int i = 0; i < colors.length / 2; i++) {
            int temp = colors[colors.length - i - 1];
            colors[colors.length - i - 1] = colors[i];
            colors[i] = temp;
        }
    }

    /**
     * Works on a new mutated copy made from the drawable's constant state, so recolouring does not
     * change other users of the same resource. Only a GradientDrawable is recoloured and set; any
     * other type leaves the view's background unchanged.
     */
    private static void tintBackground(View view, Drawable background, int tint) {
        Drawable currentBackground = background.getConstantState().newDrawable().mutate();
        if (currentBackground instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable)currentBackground;
            gd.setColor(tint);
            view.setBackground(gd);
        }
    }

    /**
     * True when the event's raw screen position lies outside the current play button's visible
     * area in screen coordinates.
     */
    private boolean isOutsideTimeline(MotionEvent event) {
        Rect globalRect = new Rect();
        playButton.getGlobalVisibleRect(globalRect);
        return !globalRect.contains((int)event.getRawX(), (int)event.getRawY());
    }

    @Override
    public View doCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getIntent();
        apiVersion = intent.getIntExtra("extra_api", 1);
        locationId = getIntent().getStringExtra("extra_resolved_location_id");
        baseUrl = getIntent().getStringExtra("extra_base_url");
        networkId = getIntent().getStringExtra("extra_network_id");
        contentProviderId = getIntent().getStringExtra("extra_content_provider_id");
        boolean useServerInDebugMode = Debug.enabled;
        RadarConfig.getInstance().setCredentials(baseUrl, networkId, contentProviderId);
        // A missing category extra falls back to the United States category.
        String locationCat = getIntent().hasExtra("extra_loc_cat") ? getIntent().getStringExtra("extra_loc_cat") : LocationCategory.UNITED_STATES.getName();
        locationCategory = LocationCategory.fromName(locationCat);
        ErrorReporter.log(TextUtil.buildMessage("radarApi=", Integer.toString(apiVersion), "locationCat=", locationCat, "locationId=", locationId));

        retryButton = (Button)findViewById(R.id.retry_button);
        retryButton.setText(Localizer.localize("Retry"));
        // Retry asks the controller to show the overlays again; onError makes this button visible.
        retryButton.setOnClickListener((v)-> {
            tileController.showOverlays();
    });
        buyButton = (Button)findViewById(R.id.buy_button);
        LicenseInfo licenseInfo = Host.getInstance().getModel().getLicenseInfo();
        // The buy button is shown and wired only when no purchase is recorded.
        if (!licenseInfo.isPurchased()) {
            buyButton.setText(Localizer.localize("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener((v)-> {
                PurchaseLauncher.startPurchase(getActivity(), 3);
            });
        }

        mapFragment = (SupportMapFragment)getFragmentManager().findFragmentById(R.id.map);
        contentView = (ViewGroup)findViewById(R.id.content);
        mapTouchInterceptView = (MapTouchInterceptView)findViewById(R.id.map_toch_intercept_view);
        Logger.enabled = true;
        Logger.debug(TAG, "onCreate: base url: %s", baseUrl);
        if (Debug.enabled) {
            View debugInfo = findViewById(R.id.debug_info);
            debugInfo.setVisibility(View.VISIBLE);

            memStatsText = (TextView)findViewById(R.id.tv_meminfo);
            updateMemStats();
            tileStatsText = (TextView)findViewById(R.id.tv_tile_info);
            updateTileStats();
        }
        setSceneMode(1);

        topPlayButton = (RadarPlayButton)findViewById(R.id.top_button);
        playButton = topPlayButton;
        legendView = findViewById(R.id.control_bar_legend);
        Configuration configuration = getResources().getConfiguration();
        isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape uses the bottom legend and hides the top play button; portrait keeps the
        // control bar legend.
        if (isLandscape) {
            legendView = findViewById(R.id.landscape_mode_bottom_legend);
            topPlayButton.setVisibility(View.GONE);
        }
        legendView.setVisibility(View.VISIBLE);
        setupLegend(legendView);
        timeControlBar = (RadarTimeControlBar)findViewById(R.id.control_bar);
        bottomSection = findViewById(R.id.bottom_section);

        TimeLineSeekBar seekBar = timeControlBar.getSeekBar();
        seekBar.getSeekBar().getSeekBar();


        timeBadge = (TextView)findViewById(R.id.portrait_time_badge);
        if (isLandscape) {
            timeBadge = (TextView)findViewById(R.id.landscape_time_badge);
        }
        tintBackground(timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect), ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));

        touchInterceptorView = findViewById(R.id.touch_interceptor);
        // A press that starts inside the play button is declined, so the button receives it. Any
        // other press starts a drag that feeds the following events to the seek bar until
        // ACTION_UP. ACTION_DOWN falls through into the move case, so the first touch point is
        // handled too.
        touchInterceptorView.setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || dragging) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!isOutsideTimeline(event)) {
                                return false;
                            }
                            dragging = true;
                            seekBar.startTouch();
                        case MotionEvent.ACTION_MOVE:
                            seekBar.handleTouch(event);
                            break;

                        case MotionEvent.ACTION_UP:
                            dragging = false;
                            seekBar.endTouch();
                    }
                    return true;
                }
                return false;
            }
        });
        return null;
    }

    public void onTilesChanged() {
    }

    /**
     * Mode 1 calls showMainMode, mode 3 hides the retry button and tints the progress bar, and
     * mode 4 throws through unsupportedOperation; other modes do nothing.
     */
    private void onModeChanged(int mode) {
        switch (mode) {
            case 1:
                showMainMode();
                break;

            case 3:
                retryButton.setVisibility(View.GONE);
                setupProgressBar();
                break;

            case 4:
                unsupportedOperation();
                break;
        }
    }

    private void showMainMode() {
    }

    /**
     * Moves the seek bar thumb to the frame index the controller reports, unless the view is gone.
     */
    public void onTileProgress(Period period, int total, final int frame) {
        if (isDestroyed) {
            return;
        }
        if (timeControlBar != null) {
            TimeLineSeekBar seekbar = timeControlBar.getSeekBar();
            seekbar.setProgress(frame);
        }
    }

    /**
     * Paired with resumeIdleCheck in onSeekStop.
     */
    public void onStartTracking(SeekBar seekBar) {
        Logger.debug(TAG, "onStartTackingTouch");
        tileController.pauseIdleCheck();
    }

    /**
     * A user move shows the moment at that index and sets the play button to action state 0. The
     * badge appears for user moves and while playback runs. progress indexes the moments because
     * the bar's max is their count minus 1.
     */
    public void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.debug(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (isDestroyed) {
            return;
        }

        if (fromUser) {
            Period period = tileController.getMoments().get(progress);
            tileController.showOverlayForMoment(period);
            playButton.setActionState(0);
        }
        if (tileController == null) return;
        if (tileController.isPlaying() || fromUser) {
            showTimeBadge(progress);
        }
    }

    /**
     * Formats the moment's time in the location's zone. The now moment reads LIVE, except on the
     * NWS radar layer, which always shows the clock time.
     */
    private void showTimeBadge(int progress) {
        Period period = tileController.getMoments().get(progress);
        String label = TimeLineSeekBar.formatLabel(TimeUtil.toLocal(period.getTimestamp(), location.getInfo().getTimeZone()));
        if (tileController.getRadarLayer() != RadarLayer.NWS_RADAR && period.isNow) {
            label = Localizer.localize("LIVE");
        }
        timeBadge.setText(label);
        timeBadge.setVisibility(View.VISIBLE);
    }

    public void onSeekStop(SeekBar seekBar) {
        Logger.debug(TAG, "onStopTrackingTouch");
        hideBadge();
        tileController.resumeIdleCheck();
    }

    /**
     * Runs the hide animation only when the badge is visible.
     */
    private void hideBadge() {
        if (timeBadge.getVisibility() == View.VISIBLE) {
            Views.hide(timeBadge);
        }
    }

    /**
     * Turns off zoom controls and applies the night style when isNightMode is set; a null style
     * restores the default look. Without an intent it stops before mapReady is set. Otherwise it
     * centres the camera at zoom 6 on the intent's coordinates and drops a marker there. It then
     * creates the tile controller, wires its signals and starts the overlays, whose readiness
     * leads to tileOverlayListener.
     */
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        MapStyleOptions mapStyle = getResources().getBoolean(R.bool.isNightMode) ? MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night) : null;
        googleMap.setMapStyle(mapStyle);
        if (getIntent() == null) {
            return;
        }
        // The fixed coordinates apply only when the intent lacks the lat or long extra.
        LatLng loc = new LatLng(getIntent().getDoubleExtra("extra_lat", 40.705311), getIntent().getDoubleExtra("extra_long", -74.2581954));
        CameraPosition position = new CameraPosition.Builder()
                .target(loc)
                .zoom(6)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        Logger.info(TAG, "onMapReady: locationCat=%s", locationCategory);
        mapReady = true;
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_blue);
        MarkerOptions mo = new MarkerOptions();
        mo.alpha(0.9f);
        mo.position(new LatLng(loc.latitude, loc.longitude));
        mo.icon(icon);
        googleMap.addMarker(mo);

        TileCallback tileCallback = new TileCallback() {
            @Override
            public void onUpdate() {
                RadarFragment.this.onTilesChanged();
            }

            @Override
            public void onTileUpdate(Period forMoment, int total, int index) {
                RadarFragment.this.onTileProgress(forMoment, total, index);
            }
        };

        tileController = new TileOverlayController(getActivity(), googleMap, tileCallback, locationCategory, apiVersion);
        // A pause hides the badge and sets the play button to action state 0.
        tileController.onPause.add(a -> {
            hideBadge();
            if (timeControlBar != null) {
                playButton.setActionState(0);
            }
        });

        // Starting playback shows the badge for the current thumb position.
        tileController.onPlay.add(a -> showTimeBadge(timeControlBar.getSeekBar().getSeekBar().getProgress()));

        mapTouchInterceptView.setMapTouchInterceptionListener(tileController.getTouchInterceptor());

        // A network error returns to the main scene, shows a toast and reveals Retry; it is
        // skipped once the fragment has no activity.
        tileController.onError.add(a -> {

            if (getActivity() == null) {
                return;
            }
            setSceneMode(1);
            Toast.makeText(getActivity(), Localizer.localize("Network error"), Toast.LENGTH_LONG).show();
            retryButton.setVisibility(View.VISIBLE);

        });
        tileController.onShowStarted.add(a->{
            Logger.debug(TAG, "onLoadingStarted");
            setSceneMode(3);
        });
        // Loading leaves the loading scene here only once the weather data is ready; before that,
        // the load group's finish handler enters the main scene.
        tileController.onLoadingFinished.add(a->{
            Logger.debug(TAG, "onLoadingFinished");
            if (!dataReady) {
                return;
            }
            setSceneMode(1);
        });
        tileController.onOverlaysReady.add(tileOverlayListener);
        // The reset, debug overlay and zoom buttons call straight through to the controller.
        View reset = findViewById(R.id.reset_tiles);
        reset.setOnClickListener((v)-> {
            tileController.resetCurrentTile();
        });
        View showDebug = findViewById(R.id.show_debug_tiles);
        showDebug.setOnClickListener((v)-> {
            tileController.toggleOverlayVisibility();
        });
        View zoomIn = findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(v->{tileController.zoomIn();});
        View zoomOut = findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(v->{tileController.zoomOut();});
        tileController.showOverlays();
    }
}
