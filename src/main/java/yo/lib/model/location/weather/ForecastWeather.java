/*
 * Keeps one location's forecast as a single time-ordered list of weather intervals and answers
 * lookups by GMT time. Cache-change, provider-change and load-launch signals all lead to update(),
 * which queues mainUpdate() on the main thread. mainUpdate() starts a two-step cache lookup: the
 * long-term record first, then the nowcasting record for the same location id. When the lookup
 * finishes, threadUpdate() runs on the location's thread controller. It rebuilds the interval
 * list, the GMT ranges and an hour grid, then fires onChange. Lookups check 15-minute nowcasting
 * slots first and fall back to the hour grid; a timer marks the data expired 14 hours after its
 * update time.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import com.crashlytics.android.Crashlytics;

import common.base.AppRuntime;
import lib.core.Logger;
import lib.core.TaskError;
import lib.core.engine.Debug;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.NewTaskEvent;
import task.core.Task;
import task.core.TaskEvent;
import kit.core.lib.task.ThreadSwitchTask;
import engine.core.system.thread.ThreadController;
import app.core.lib.time.Ticker;
import ui.event.DataEvent;
import ui.event.Signal;
import common.base.collections.CollectionUtil;

import org.json.JSONObject;

import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

/**
 * Encapsulates location forecast weather.
 */
public final class ForecastWeather {

    /**
     * 60 * 60 * 14 = 50400 seconds, so a forecast counts as expired 14 hours after
     * getUpdateTime().
     */
    private static final long EXPIRATION_AGE_SEC = 60 * 60 * 14;
    /**
     * Every nowcasting interval must last exactly this many minutes (900000 ms);
     * findFpIndexInNowcasting divides by it to get an index.
     */
    private static final int INTERVAL_MINUTE_COUNT = 15;

    public SignalListener onLocationInfoReady = (event) -> {

    };

    private static final String LOG_TAG = "ForecastWeather";

    /**
     * Holds nowcasting intervals first and long-term intervals after them, in time order;
     * hour-grid entries and lookup results are indices into this list.
     */
    private List<WeatherInterval> myForecastIntervals;

    /**
     * Provider id copied from the last loaded long-term record, which may differ from the
     * requested myProviderId.
     */
    private String myLastResponseProviderId;
    /**
     *  Requested provider id.
     */
    private String myProviderId;

    private WeatherLink myWeatherLink;

    /**
     * GMT time range of the forecast - from nowcastingGmtRange (if have) and longtermGmtRange.
     */
    private TimeRange myGmtRange;

    /**
     * GMT time range of the long term forecast.
     */
    private TimeRange myLongtermGmtRange;

    /**
     * GMT time range of the nowcasting forecast.
     */
    private TimeRange myNowcastingGmtRange;

    public JSONObject myDebugJson;

    /**
     * Has one entry per whole hour, counted from the hour of the first long-term interval after
     * nowcasting; each entry is that hour's index into myForecastIntervals.
     */
    private List<Long> myHourGrid;

    private WeatherUpdater myAutoUpdater;

    private boolean myIsDisposed;

    /**
     * Index of the last nowcasting interval in myForecastIntervals, or -1 when no nowcasting data
     * was merged; buildHourGrid starts after it.
     */
    private int myNowcastingEndIndex;

    public TaskError error;

    /**
     * Only the latest lookup is kept here; finish callbacks compare against it to drop stale
     * results.
     */
    private CacheEntitiesRequestTask myEntitiesRequestTask;

    private String myUserPageUrl;

    /**
     * Lets setAutoUpdate skip repeated calls with the same value.
     */
    private boolean myIsAutoUpdate = false;

    private boolean myIsExpired = false;

    private ThreadController myThreadController;

    private Location myLocation;

    /**
     * Time when the forecast was loaded for this location from server (in milliseconds).
     */
    private long myUpdateTime;

    /**
     * Finish time of the long term forecast, 0 if unknown.
     */
    private long myFinishTime;

    /**
     * Started only by updateExpired; its single tick sets the expired flag through tickExpired.
     */
    private Ticker myExpirationTimer;

    /**
     * Reused scratch number, so findTemperatureForGmt creates no object per call; its value is
     * read back at once.
     */
    private YoNumber myTempYoNumber = new YoNumber();

    /**
     * Subscribes to WeatherManager signals for new tasks, cache changes and provider changes;
     * dispose() must remove these again.
     */
    public ForecastWeather(Location location) {
        myLocation = location;
        myThreadController = location.getThreadController();
        setForecastIntervals(new ArrayList<WeatherInterval>());
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "forecast/" + myLocation.name;
        myWeatherLink = new WeatherLink();

        // Each of these three listeners posts its work to the location's thread controller before
        // it reads or changes the forecast.
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

        myExpirationTimer = new Ticker(1000L, 1);
        myExpirationTimer.getOnTick().add(tickExpired);

        onChange = new Signal<>();
        onNewTask = new Signal<>();
    }

    /**
     * Maps whole hours to long-term interval indices. An interval 09:00–12:00 at index 3, followed
     * by 12:00–13:00 at index 4, gives grid entries [3, 3, 3, 4].
     */
    private void buildHourGrid() {
        int forecastPointCount = myForecastIntervals.size();
        // Long-term intervals begin right after the nowcasting ones; when there is no nowcasting,
        // they begin at 0.
        int nowcastingIndex = myNowcastingEndIndex != -1 ? myNowcastingEndIndex + 1 : 0;

        if (myForecastIntervals.size() == 0) return;

        // When the list holds only nowcasting intervals, no grid is built and myHourGrid stays
        // null.
        if (nowcastingIndex >= myForecastIntervals.size()) return;

        //find how long we have the first point in the grid
        //it can be for the moment in past and we should start from it, not current moment
        myHourGrid = new ArrayList<Long>();

        long startHourTime = TimeUtil.toHours(myForecastIntervals.get(nowcastingIndex).getStart());

        // Guards the loop against an implausible interval count before it fills the grid.
        if (forecastPointCount > 500 || forecastPointCount < 0) {
            throw new IllegalStateException("forecastPointCount is too big, value=" + forecastPointCount);
        }
        for (int i = nowcastingIndex; i < forecastPointCount; i++) {
            WeatherInterval weatherInterval = myForecastIntervals.get(i);
            long start = weatherInterval.getStart();
            long end = weatherInterval.getEnd();
            // An interval that ends before it starts aborts the build and leaves the grid only
            // partly filled.
            if (start > end) {
                Crashlytics.setString("from", TimeUtil.formatDateTime(start));
                Crashlytics.setString("to", TimeUtil.formatDateTime(end));
                Crashlytics.setString("request", createRequest().toString());
                Logger.error(new IllegalStateException("forecast interval, from > to"));
                return;
            }
            long startHour = TimeUtil.toHours(start);
            long endHour = TimeUtil.toHours(end);
            long nhours = endHour - startHour;
            // Hour offset of this interval from the grid's first hour; it equals the grid size
            // only while the intervals are contiguous, and a gap is only logged.
            long expectedHourIndex = startHour - startHourTime;

            if (expectedHourIndex != myHourGrid.size()) {
                Crashlytics.setLong("expectedHourIndex", expectedHourIndex);
                Crashlytics.setInt("grid.length", myHourGrid.size());
                Crashlytics.setString("request", createRequest().toString());
                Logger.error(new IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"));
            }

            // Intervals longer than 100 hours throw in debug builds; otherwise they are logged and
            // skipped, so they get no grid slot.
            if (nhours > 100) {
                Crashlytics.setLong("nhours", nhours);
                Crashlytics.setString("from", TimeUtil.formatTime(start));
                Crashlytics.setString("to", TimeUtil.formatTime(end));
                Crashlytics.setString("location", myLocation.getId());
                Crashlytics.setString("name", myLocation.getInfo().getName());
                IllegalStateException exception = new IllegalStateException("nhours is too big");
                if (Debug.enabled) {
                    throw exception;
                }
                Logger.error(exception);
                continue;
            }
            pushPointIndexToGrid(myHourGrid, nhours, i);
        }
    }

    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    /**
     * Adds pointIndex nhours times; an interval that starts and ends within the same hour has
     * nhours 0 and gets no entry.
     */
    private void pushPointIndexToGrid(List<Long> grid, long nhours, long pointIndex) {
        for (int i = 0; i < nhours; i++) {
            grid.add(pointIndex);
        }
    }

    /**
     * The rebuild is posted to the location's thread controller and dropped there if the forecast
     * was disposed or a newer lookup started meanwhile; otherwise it clears the field.
     */
    private Task.FinishCallback onEntitiesRequestTaskFinish = new Task.FinishCallback() {

        @Override
        public void onFinish(TaskEvent e) {
            if (e.getTask().isCancelled()) return;
            // The current task is captured here so the posted code can detect whether mainUpdate
            // replaced it in the meantime.
            final CacheEntitiesRequestTask task = myEntitiesRequestTask;
            if (task == null) throw new IllegalStateException("task is null");
            myThreadController.post(() -> {
                if (myIsDisposed || task != myEntitiesRequestTask) return;
                myEntitiesRequestTask = null;
                threadUpdate(task);
            });
        }
    };


    /**
     * Only merges nowcasting when its intervals pass every check. Each must last 15 minutes and
     * start where the previous one ended. On any failure the method returns before setting
     * myNowcastingGmtRange or myNowcastingEndIndex, so the long-term data stays as read.
     */
    private void fillNowcasting(WeatherCacheRecord nowcastingRecord) {
        ForecastWeatherRecord record = (ForecastWeatherRecord)nowcastingRecord;
        List<WeatherInterval> nowcastingIntervals = record.intervals;

        // Leaves the long-term data untouched when the nowcasting record is empty.
        if (nowcastingIntervals.size() == 0) {
            Logger.error(new IllegalStateException("nowcastingIntervals is empty"));
            return;
        }

        WeatherInterval weatherInterval;
        WeatherInterval firstInterval = nowcastingIntervals.get(0);
        WeatherInterval lastInterval = nowcastingIntervals.get(nowcastingIntervals.size() - 1);
        long start = firstInterval.getStart();
        long end = lastInterval.getEnd();
        if (TimeUtil.isUndefined(start) || TimeUtil.isUndefined(end)) {
            Logger.error(new IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"));
            return;
        }

        WeatherInterval prevInterval = null;
        for (int i = 0; i < nowcastingIntervals.size(); i++) {
            weatherInterval = nowcastingIntervals.get(i);
            long length = weatherInterval.getEnd() - weatherInterval.getStart();
            if (length != INTERVAL_MINUTE_COUNT * 60 * 1000) {
                Crashlytics.setString("start", TimeUtil.formatTime(weatherInterval.getStart()));
                Crashlytics.setString("end", TimeUtil.formatTime(weatherInterval.getEnd()));
                Crashlytics.setLong("lengthMs", length);
                Crashlytics.setString("request", createRequest().toString());
                Logger.error(new IllegalStateException("Unexpected length of nowcasting interval, skipped"));
                return;
            }

            if (prevInterval != null) {
                if (weatherInterval.getStart() != prevInterval.getEnd()) {
                    Crashlytics.setString("start", TimeUtil.formatTime(weatherInterval.getStart()));
                    Crashlytics.setString("end", TimeUtil.formatTime(weatherInterval.getEnd()));
                    Crashlytics.setLong("lengthMs", length);
                    Logger.error(new IllegalStateException("Nowcasting interval start does't match previous end"));
                    return;
                }
            }
            prevInterval = weatherInterval;
        }

        myNowcastingGmtRange = new TimeRange(nowcastingIntervals.get(0).getStart(), nowcastingIntervals.get(nowcastingIntervals.size() - 1).getEnd());

        myNowcastingEndIndex = nowcastingIntervals.size() - 1;

        // With no long-term range, the nowcasting list becomes the whole forecast and no merge is
        // done.
        if (myLongtermGmtRange == null) {
            // if only nowcasting data available it can be used as a whole
            myGmtRange = myNowcastingGmtRange;
            myForecastIntervals = nowcastingIntervals;
            return;
        }

        List<WeatherInterval> mergedIntervals = new ArrayList<WeatherInterval>(nowcastingIntervals);
        // Skip points in the longterm that fall into nowcasting range
        for (int i = 0; i < myForecastIntervals.size(); i++) {
            weatherInterval = myForecastIntervals.get(i);
            if (weatherInterval.getEnd() < lastInterval.getEnd()) continue;
            if (weatherInterval.getStart() < lastInterval.getEnd()) {
                // split longterm interval if it begins before nowcasting will end
                weatherInterval = new WeatherInterval(weatherInterval);
                weatherInterval.requestId = "forecast";
                weatherInterval.setStart(lastInterval.getEnd());
                // Moves the long-term range start to the nowcasting end; findFpIndexInHourGrid
                // measures hour offsets from this value.
                myLongtermGmtRange.start = lastInterval.getEnd();
            }
            mergedIntervals.add(weatherInterval);
        }

        myForecastIntervals = mergedIntervals;
    }

    /**
     * Floors the long-term range start to its hour and takes the whole-hour offset of gmt from it.
     * With a start of 09:20 and gmt 11:45, the offset is 2.75 h, which floors to grid slot 2.
     * Offsets before the start or past the grid return -1.
     */
    private int findFpIndexInHourGrid(long gmt) {
        if (myLongtermGmtRange == null) return -1;
        if (myHourGrid == null) return -1;

        // offset from the start of the hour where the long term forecast begins
        long offsetMsec = gmt - myLongtermGmtRange.start / 3600000L * 3600000L;
        int offsetHr = (int) Math.floor(offsetMsec / 1000.f / 60 / 60);
        if (offsetHr < 0 || offsetHr > myHourGrid.size() - 1) {
            return -1;
        }
        return myHourGrid.get(offsetHr).intValue();
    }

    /**
     * The start is included and the end is excluded. With a range starting at 10:00, gmt 10:37
     * gives 37 minutes, and 37 / 15 = slot 2.
     */
    private int findFpIndexInNowcasting(long gmt) {
        if (gmt < myNowcastingGmtRange.start || gmt >= myNowcastingGmtRange.end) {
            return -1;
        }
        long offsetMsec = gmt - myNowcastingGmtRange.start;
        int offsetMin = (int) (offsetMsec/1000/60L);
        return offsetMin / INTERVAL_MINUTE_COUNT;
    }

    /**
     * Cancels any earlier cache lookup so only the latest one rebuilds the forecast. A cancelled
     * task's finish rebuilds nothing.
     */
    private void mainUpdate() {
        if (myEntitiesRequestTask != null) {
            myEntitiesRequestTask.cancel();
            myEntitiesRequestTask = null;
        }
        // A fresh task is made for every update; the finish callback checks its identity against
        // this field.
        myEntitiesRequestTask = new CacheEntitiesRequestTask();
        myEntitiesRequestTask.setOnFinishCallback(onEntitiesRequestTaskFinish);
        myEntitiesRequestTask.start();
    }

    /**
     * Forwards forecast load tasks for this location to onNewTask, wrapped in a ThreadSwitchTask.
     * The request ids are read on the firing thread, and the location match is checked on the
     * location's thread.
     */
    private SignalListener onLoadTaskLaunch = new SignalListener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (myIsDisposed) return;
            TaskEvent e = (TaskEvent)event;
            final WeatherLoadTask task = (WeatherLoadTask)e.getTask();
            WeatherRequest request = task.getRequest();
            final String requestLocationId = request.getLocationId();
            final String requestId = request.getRequestId();
            myThreadController.post(() -> {
                if (myIsDisposed) return;
                ThreadSwitchTask threadSwitchTask = new ThreadSwitchTask(task, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
                // Without a resolved location id no match is possible, so the task is not
                // announced.
                if (getResolvedId() == null) return;
                boolean isLocationMatches = ObjectUtil.equal(requestLocationId, getResolvedId());
                if (!isLocationMatches || !requestId.equals("forecast")) return;
                NewTaskEvent newTaskEvent = new NewTaskEvent(threadSwitchTask);
                onNewTask.dispatch(newTaskEvent);

            });
        }
    };

    public WeatherRequest createRequest () {
        return createRequest(myLocation.getId(), "forecast");
    }

    /**
     * Uses the requested provider id, which may still be null, and attaches the location's
     * clientItem.
     */
    public WeatherRequest createRequest (String locationId, String requestId) {
        WeatherRequest request = myLocation.getManager().createWeatherRequest(locationId, requestId, myProviderId);
        request.clientItem = myLocation.clientItem;
        return request;
    }

    /**
     * Any cache change for this location's "forecast" request triggers a full rebuild through
     * update(); other request ids are ignored.
     */
    private SignalListener onWeatherChange = new SignalListener<Event>() {

        @Override
        public void onEvent(Event event) {
            WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
            final String locationId = e.locationId;
            final String requestId = e.requestId;
            if (locationId == null || requestId == null) return;
            myThreadController.post(() -> {
                boolean isLocationMatches = locationId.equals(getResolvedId());
                if (!isLocationMatches || !requestId.equals("forecast")) return;
                update();

            });
        }
    };

    /**
     * Records the load error even when no weather was loaded, so callers can see why the forecast
     * is empty. Ranges, finish time and update time are set only for a non-empty list whose first
     * start and last end are non-zero.
     */
    private void readLongterm(WeatherCacheRecord longtermRecord) {
        TaskError loadError = longtermRecord.getError();

        if (loadError != null) {
            this.error = loadError;
        }

        ForecastWeatherRecord record = (ForecastWeatherRecord)longtermRecord;
        if (!record.isWeatherLoaded()) return;
        myLastResponseProviderId = record.providerId;
        myWeatherLink = record.link;
        myUserPageUrl = record.link.getUrl();
        List<WeatherInterval> intervals = record.intervals;
        myForecastIntervals = intervals;
        if (myForecastIntervals.size() == 0) {
            Logger.info("myForecastIntervals are empty, skipped");
            return;
        }
        myFinishTime = record.finish;

        WeatherInterval firstInterval = intervals.get(0);
        WeatherInterval lastInterval = intervals.get(intervals.size() - 1);

        if (firstInterval.getStart() == 0 || lastInterval.getEnd() == 0) {
            Crashlytics.logException(new IllegalStateException("ForecastWeather.update(), start or end time is missing"));
            return;
        }
        myLongtermGmtRange = new TimeRange(firstInterval.getStart(), lastInterval.getEnd());
        // This is a separate TimeRange object, so when fillNowcasting moves the long-term start,
        // myGmtRange keeps the first long-term interval start.
        myGmtRange = new TimeRange(firstInterval.getStart(), lastInterval.getEnd());

        myUpdateTime = record.getUpdateTime();
        // Restarts the expiration timer from this record's update time.
        updateExpired();
    }

    /**
     * On a global provider change, rebuilds the updater request, then refreshes from cache. It
     * also posts a non-manual reload to the main thread and fires onChange at once.
     */
    private SignalListener onGlobalProviderChange = new SignalListener<Event>() {

        @Override
        public void onEvent(Event event) {
            myThreadController.post(() -> {
                if (myLocation.getId() == null || myLocation.getInfo() == null) return;
                myAutoUpdater.setRequest(createRequest());
                update();
                AppRuntime.getInstance().mainThread.post(() -> {
                    if (myIsDisposed) {
                        return null;
                    }
                    reload(false);
                    return null;
                });
                DataEvent de = new DataEvent(Event.Companion.getChange(), new Object());
                onChange.dispatch(de);
            });
        }
    };

    /**
     * Fired once by the expiration timer; setExpired dispatches onChange only when the flag
     * actually changes.
     */
    private SignalListener tickExpired = (event) -> setExpired(true);

    /**
     * Fires when the forecast changes.
     */
    public Signal onChange;

    /**
     * Fires when a forecast load task for this location is launched.
     */
    public Signal onNewTask;

    /**
     * Sets the disposed flag first, so every posted update, lookup result and reload that runs
     * later returns early. The updater, location and thread controller are released on the main
     * thread, where setAutoUpdate also uses the updater.
     */
    public void dispose() {
        myIsDisposed = true;
        if (myEntitiesRequestTask != null) {
            myEntitiesRequestTask.cancel();
            myEntitiesRequestTask = null;
        }
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        myExpirationTimer.getOnTick().remove(tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;
        setForecastIntervals(null);
        AppRuntime.getInstance().mainThread.post(() -> {
            myAutoUpdater.dispose();
            myAutoUpdater = null;
            myLocation = null;
            myThreadController = null;
            return null;
        });
    }

    /**
     * Finds the day count for the forecast. It can be 0 - if no forecast, 1 - if today only,
     * 2 - if next day etc.
     */
    public int findForecastDayCount() {
        // Falls back to the range end when the record gave no finish time.
        if (myGmtRange == null) return 0;
        long finish = getFinishTime();
        if (finish == 0) finish = myGmtRange.end;
        long finishDate = TimeUtil.toLocal(finish, myLocation.getInfo().getTimeZone());
        long nowDate = createTodayDate();
        // A forecast ending at or before 15:00 local time does not count its last day. For
        // example, a finish at 12:00 is moved back 24 hours before the day difference is taken.
        if (TimeUtil.hourOfDay(finishDate) <= 15) {
            finishDate -= 86400000L;
        }
        long diff = TimeUtil.dayDelta(finishDate, nowDate) + 1L;
        // One day is added so that today counts; a negative result is clamped to 0.
        return (int)(diff > 0 ? diff : 0);
    }

    /**
     * Finds a forecast interval that covers the moment in gmt/UTC time.
     */
    public WeatherInterval findForecastIntervalForGmt(long gmt) {
        // Returns null when neither the nowcasting slots nor the hour grid cover gmt.
        int index = findForecastPointIndexForGmt(gmt);
        if (index == -1) return null;
        return myForecastIntervals.get(index);
    }

    /**
     * Finds all forecast intervals that intersect from and to time.
     */
    public List<WeatherInterval> findForecastIntervals(final long from, final long to) {
        // An interval matches when it ends after from and starts at or before to. For from=10:00
        // and to=11:00, both 09:00–10:30 and 11:00–12:00 match.
        return CollectionUtil.filter(myForecastIntervals, new CollectionUtil.ItemMatcher<WeatherInterval>() {
            @Override
            protected boolean condition() {
                return item.getEnd() > from && item.getStart() <= to;
            }
        });
    }

    /**
     * Returns -1 for gmt 0. Nowcasting is checked first. A nowcasting slot past the end of the
     * list is logged and, like -1, falls through to the hour-grid lookup.
     */
    public int findForecastPointIndexForGmt(long gmt) {
        if(gmt==0) {
            return -1;
        }

        if (myNowcastingGmtRange != null) {
            int result = findFpIndexInNowcasting(gmt);
            if(result > myForecastIntervals.size() - 1){
                Crashlytics.setString("gmt", TimeUtil.formatTime(gmt));
                Crashlytics.setInt("result", result);
                Crashlytics.setInt("myForecastIntervals.size()", myForecastIntervals.size());
                Crashlytics.setString("myForecastIntervals[0]", myForecastIntervals.get(0).toString());
                Crashlytics.setString("myForecastIntervals[size - 1]", myForecastIntervals.get(myForecastIntervals.size() - 1).toString());
                Crashlytics.setString("myNowcastingGmtRange", myNowcastingGmtRange != null ? myNowcastingGmtRange.toString() : null);
                Crashlytics.logException(new IllegalStateException("Nowcasting index out of range"));
            }
            else if (result != -1) {
                return result;
            }
        }

        return findFpIndexInHourGrid(gmt);
    }

    /**
     * Finds the temperature for the GMT time in milliseconds since 1970.
     * It uses findForecastIntervalForGmt() and interpolates if needed.
     * @return Float.NaN if absent.
     */
    public float findTemperatureForGmt(long gmt) {
        WeatherInterval interval = findForecastIntervalForGmt(gmt);
        if (interval == null) return Float.NaN;
        MomentWeather w = interval.getWeather();
        YoNumber t = myTempYoNumber;
        t.setValue(w.temperature.getValue());
        if (interval.getNext() != null) {
            // Gives the fraction of the interval already elapsed. For 10:00–11:00 and gmt 10:15,
            // alpha is 0.25, so the result moves a quarter of the way toward the next interval's
            // temperature.
            float alpha = (float)(gmt - interval.getStart()) / (interval.getEnd() - interval.getStart());
            t.interpolate(interval.getNext().getWeather().temperature, alpha);
        }
        return t.value;
    }

    public MomentWeather findWeatherForGmt(long gmt) {
        WeatherInterval interval = findForecastIntervalForGmt(gmt);
        if (interval == null) return null;
        return interval.getWeather();
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public long getFinishTime() {
        return myFinishTime;
    }

    public List<WeatherInterval> getForecastIntervals() {
        return myForecastIntervals;
    }

    public TimeRange getGmtRange() {
        return myGmtRange;
    }

    public TimeRange getLongTermGmtRange() {
        return myLongtermGmtRange;
    }

    public TimeRange getNowcastingGmtRange() {
        return myNowcastingGmtRange;
    }

    /**
     * Milliseconds.
     */
    public long getUpdateTime() {
        return myUpdateTime;
    }

    public String getUserPageUrl() {
        return myUserPageUrl;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    /**
     * Reports false for an empty list; after dispose() the list is null.
     */
    public boolean have() {
        return myForecastIntervals.size() != 0;
    }

    public boolean isDebugJson() {
        return myDebugJson != null;
    }

    public boolean isExpired() {
        return myIsExpired;
    }

    // recreate request with new location
    public void onLocationChange() {
        // The updater's request is rebuilt first, so automatic reloads use the new location id.
        myAutoUpdater.setRequest(createRequest());
        update();
    }

    /**
     *  Requests the forecast weather from the server.
     * @param ignoreLocalCache ignore local and server caches and mark the request as manual
     * @return null if cannot request (YoServer.geti() == null)
     */
    public WeatherLoadTask reload(boolean ignoreLocalCache) {
        // The three request flags all follow one argument, so a manual reload also bypasses both
        // caches.
        if (YoServer.geti() == null) {
            return null;
        }
        WeatherRequest request = createRequest();
        request.ignoreLocalCache = ignoreLocalCache;
        request.ignoreServerCache = ignoreLocalCache;
        request.manual = ignoreLocalCache;
        // An existing task for the same resolved id, request id and provider is returned instead
        // of starting a duplicate load.
        WeatherLoadTask task = WeatherManager.geti().findWeatherTask(getResolvedId(), "forecast", request.getProviderId());
        if (task != null) {
            // already loading - skip request
            return task;
        }
        task = new WeatherLoadTask(request);
        task.start();
        return task;
    }

    public String resolveProviderId() {
        return myLocation.resolveProviderId("forecast");
    }

    /**
     * Repeated calls with the same value do nothing; the updater is started or stopped on the main
     * thread and skipped if already released.
     */
    public void setAutoUpdate(boolean value) {
        if (myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        AppRuntime.getInstance().mainThread.post(() -> {
            if (myAutoUpdater != null) {
                myAutoUpdater.run(value);
            }
            return null;
        });
    }

    /**
     * Helper method to debug server response.
     */
    public void setDebugJson(JSONObject jsonObject) {
        // The next cache lookup replaces the long-term record with one parsed from this JSON.
        myDebugJson = jsonObject;
        update();
    }

    public void setExpired(boolean value) {
        if (myIsExpired == value) return;
        myIsExpired = value;
        DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
        onChange.dispatch(e);
    }

    /**
     * Only replaces the list; ranges, hour grid and nowcasting index are not rebuilt to match it.
     */
    public void setForecastIntervals(List<WeatherInterval> forecastIntervals) {
        myForecastIntervals = forecastIntervals;
    }

    /**
     * Sets provider id and updates the forecast.
     */
    public void setProviderId(String id) {
        // An unchanged id causes no refresh; a new one is picked up by the next createRequest().
        if (ObjectUtil.equal(myProviderId, id)) return;
        myProviderId = id;
        update();
    }

    /**
     * Runs on the location's thread. All derived state is reset first, so data from a previous
     * provider or location does not survive. Long-term data is read before nowcasting because
     * fillNowcasting merges into those intervals and ranges. The hour grid comes last because it
     * depends on myNowcastingEndIndex.
     */
    private void threadUpdate(CacheEntitiesRequestTask task) {
        myGmtRange = null;
        myNowcastingGmtRange = null;
        myLongtermGmtRange = null;
        myHourGrid = null;
        error = null;
        myFinishTime = 0L;
        myForecastIntervals = new ArrayList<WeatherInterval>();
        myNowcastingEndIndex = -1;

        // Even with no records at all, listeners are told the forecast is now empty.
        if (task.nowcastingRecord == null &&  task.longtermRecord == null) {
            DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
            onChange.dispatch(e);
            return;
        }

        if (task.longtermRecord != null) {
            readLongterm(task.longtermRecord);
        }
        if (task.nowcastingRecord != null) {
            fillNowcasting(task.nowcastingRecord);
        }
        if (task.longtermRecord != null) {
            buildHourGrid();
        }
        DataEvent e = new DataEvent(Event.Companion.getChange(), new Object());
        onChange.dispatch(e);
    }

    /**
     * Looks up the long-term record, then the nowcasting record for the same location, and calls
     * finish() only after both lookups return. The records are cloned so later cache changes don't
     * alter them.
     */
    private class CacheEntitiesRequestTask extends Task {
        public WeatherCacheRecord nowcastingRecord;
        public WeatherCacheRecord longtermRecord;

        @Override
        protected void doStart() {
            LocationManager manager = myLocation.getManager();
            // A geo location takes the best transient forecast record from the location manager
            // instead of a direct cache request.
            if (myLocation.isGeoLocation()) {
                manager.findBestTransientWeatherRecord(true, "forecast", (WeatherCacheRecord r) -> onLongtermWeatherRecordReady(r));
            }
            else {
                WeatherCache cache = WeatherManager.geti().getCache();
                cache.asyncRequestRecord(createRequest(), (WeatherCacheRecord r) -> onLongtermWeatherRecordReady(r));
            }
        }

        private void onLongtermWeatherRecordReady(WeatherCacheRecord longtermRecord) {
            // Stops when getMyIsDisposed() reports true or the task was cancelled, and then never
            // reaches finish().
            if (getMyIsDisposed()) return;
            if (isCancelled()) return;
            // if there is a debug forecast record just copy it to the real forecast record
            if (myDebugJson != null) {
                Logger.debug("myDebugJson is not null");
                ForecastWeatherRecord data = new ForecastWeatherRecord("debug", "debug", "debug");
                data.readWeatherJson(myDebugJson);
                longtermRecord = data;
            }
            // The nowcasting lookup uses the long-term record's own location id when one exists,
            // so both records describe the same place.
            this.longtermRecord = null;
            String requestLocationId = myLocation.getResolvedId();
            if (longtermRecord != null) {
                this.longtermRecord = WeatherCacheRecord.clone(longtermRecord);
                requestLocationId = longtermRecord.getLocationId();
            }
            requestNowcastingRecord(requestLocationId);
        }

        private void requestNowcastingRecord(String locationId) {
            WeatherRequest request = createRequest(locationId, "nowcasting");
            final WeatherLoadFromCacheTask cacheTask = new WeatherLoadFromCacheTask(request);
            cacheTask.setOnFinishCallback((event) -> {
                // A cancelled task never finishes; otherwise finish() runs even when no nowcasting
                // weather was loaded.
                if (isCancelled()) return;
                WeatherCacheRecord cr = cacheTask.getRecord();
                if (cr.isWeatherLoaded()) {
                    nowcastingRecord = WeatherCacheRecord.clone(cr);
                }
                finish();
            });
            cacheTask.start();
        }
    }

    /**
     * Normally returns today's local date. If the forecast start date lies more than 5 days after
     * today, that start date is used instead. This check is skipped in test runs.
     */
    public long createTodayDate() {
        float timezone = myLocation.getInfo().getTimeZone();
        long nowDate = TimeUtil.getTodayDate(timezone);
        if (myGmtRange != null && !Debug.testRun) {
            long ourGmt = myGmtRange.start;
            long ourDate = TimeUtil.toLocal(ourGmt, timezone);
            long difference = TimeUtil.dayDelta(ourDate, nowDate);
            if(difference > 5) {
                // User set wrong current date
                nowDate = ourDate;
                Logger.warn("Date is setWrong on computer probably");
            }
        }
        return nowDate;
    }

    @Override
    public String toString() {
        // Writes the provider, the expired flag and every interval with its index, one per block.
        StringBuilder b = new StringBuilder();
        b.append("provider=");
        b.append(myLastResponseProviderId);
        b.append("\n");

        b.append("expired=");
        b.append(isExpired());
        b.append("\n");

        for (int i = 0; i < myForecastIntervals.size(); i++) {
            WeatherInterval weatherInterval = myForecastIntervals.get(i);
            b.append(i);
            b.append("  ");
            b.append(weatherInterval.toStringShallow());
            b.append("\n\n");

        }

        return b.toString();
    }

    /**
     * Returns "no" when the list is empty; otherwise gives the same header as toString plus the
     * first interval in full.
     */
    public String toStringFirstPoint() {
        if (!have()) {
            return "no";
        }
        StringBuilder b = new StringBuilder();
        b.append("provider=");
        b.append(myLastResponseProviderId);
        b.append("\n");
        b.append("expired=");
        b.append(isExpired());
        if (myForecastIntervals.size() != 0) {
            b.append("\n");
            b.append("first point");
            b.append("\n");
            b.append(myForecastIntervals.get(0).toString());
        }

        return b.toString();
    }

    /**
     * Work is queued on the main thread and skipped once disposed.
     */
    private void update() {
        // mainUpdate is always started from the main thread; the disposed check drops updates
        // queued before dispose().
        AppRuntime.getInstance().mainThread.post(() -> {
            if (myIsDisposed) return null;
            mainUpdate();
            return null;
        });
    }

    /**
     * Clears the expired flag, then schedules it again from the update time. For an update 10
     * hours ago, the age is 36000 s and 14400 s remain, so the timer fires after 14,401,000 ms.
     */
    private void updateExpired() {
        setExpired(false);
        myExpirationTimer.stop();
        // A zero update time means no record was loaded, so the timer stays stopped and nothing is
        // marked expired.
        if (myUpdateTime == 0) {
            // we do not have forecast weather requested yet so nothing to expire
            return;
        }
        long ageSec = (long)((TimeUtil.now() - myUpdateTime) / 1000f);

        // An update time in the future leaves the forecast unexpired with no timer running.
        if(ageSec < 0){
            return;
        }

        // subtract because we count age
        long timeRemainsMs = (EXPIRATION_AGE_SEC - ageSec) * 1000;
        if (timeRemainsMs < 0) {
            setExpired(true);
            return;
        }

        myExpirationTimer.setDelay(timeRemainsMs + 1000); // add 1 second to tick after real expiration
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
    }

}
