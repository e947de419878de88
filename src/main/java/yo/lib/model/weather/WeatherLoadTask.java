/*
 * Runs one weather request to completion on the main thread controller. If the manager already
 * tracks a running load task for the same location, request id and provider, this task follows
 * that task's progress and outcome instead of doing its own work. Otherwise it registers itself
 * with the manager and takes the in-memory cache record, or loads it from the cache file. It
 * finishes at once when that record is updated and error-free, unless the request ignores the
 * local cache; otherwise it starts a download. An optional timeout fails the task if it fires
 * while running, and doFinish detaches every listener and reports to the manager only when this
 * task registered itself.
 */
package yo.lib.model.weather;

import lib.core.Logger;
import common.base.AppRuntime;
import lib.core.TaskError;
import lib.core.engine.Debug;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.Task;
import task.core.TaskEvent;
import app.core.lib.time.Ticker;
import core.lib.json.JsonUtil;
import core.lib.i18n.Localizer;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import rs.lib.util.ObjectUtil;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheFileLoadTask;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Loads the weather for a request, using the cache where possible.
 * If another task for the same request is already running, this task waits for it.
 * If the cached record is up to date, no downloading is done.
 * If there is no cached record in memory, the record is loaded from the cache file.
 * Otherwise WeatherDownloadTask is executed.
 *
 * When you create this task, optionally set the timeout, and in case it expires
 * the task finishes with an error.
 */
public class WeatherLoadTask extends Task {

	/**
	 * Zero means no timeout timer is ever started; any other value set through setTimeoutMs
	 * enables one.
	 */
	private static final long DEFAULT_TIMEOUT = 0;
	private WeatherRequest myRequest;
	private WeatherDownloadTask myDownloadTask;
	/**
	 * Non-null only while this task follows another running task; in doFinish it decides between
	 * detaching from that task and reporting the finish to the manager.
	 */
	private WeatherLoadTask myPendingTask;
	private Ticker myTimeoutTimer;
	private long myTimeoutMs = DEFAULT_TIMEOUT;

	/**
	 * When the cache file holds no record, a record built from the request is stored instead, so
	 * the cache always gets one. The record is stored even after cancellation, but the load only
	 * goes on while the task is not cancelled.
	 */
	private FinishCallback onCacheRecordTaskFinish = new FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			WeatherCacheFileLoadTask subtask = (WeatherCacheFileLoadTask)event.getTask();
			WeatherCacheRecord record = subtask.getRecord();
			if (record == null) {
				record = WeatherLoadFromCacheTask.buildCacheRecord(myRequest);
			}
			WeatherManager.geti().getCache().putRecord(record);
			if (isCancelled()) return;
			onCacheRecordReady(record);
		}
	};

	private SignalListener onPendingLoadProgress = 
	        (SignalListener<Event>) event -> {
			TaskEvent e = (TaskEvent)event;
			progress(e.getUnits(), e.getTotalUnits());
	};

	/**
	 * Mirrors the followed task's outcome: its cancellation cancels this task if it is still
	 * running, its error becomes this task's error, and otherwise this task completes.
	 */
	private SignalListener onPendingLoadFinish = new SignalListener<Event>() {
		@Override
        public void onEvent(Event event) {
			Task task = myPendingTask;
			if (task.isCancelled()) {
				if (isRunning()) cancel();
				return;
			}
			if (task.getError() != null) {
				errorFinish(task.getError());
			} else {
				done();
			}
		}
	};

	private SignalListener onWeatherDownloadProgress = 
	        (SignalListener<Event>) event -> {
		if (isCancelled()) return;
		TaskEvent e = (TaskEvent)event;
		progress(e.getUnits(), e.getTotalUnits());
	};

	/**
	 * The debug check runs first and may throw. The cache is then updated with the download
	 * result, so it is updated before this task finishes. A download error is reported before the
	 * cancellation check.
	 */
	private SignalListener onWeatherDownloadFinish = new SignalListener<Event>() {
		@Override
        public void onEvent(Event event) {
			checkWeather(myDownloadTask);
			WeatherManager.geti().getCache().afterWeatherDownload(myDownloadTask);
            TaskError readError = myDownloadTask.getError();
            Logger.info("WeatherLoadTask.onWeatherDownloadFinish(), success=" + myDownloadTask.isSuccess() + ", url=" + myDownloadTask.getUrl());
			if (readError != null) {
				errorFinish(readError);
				return;
			}
			if (isCancelled()) return;
			done();
		}
	};
	/**
	 * A tick that arrives after the task stopped running is ignored; otherwise the task fails with
	 * a localized error whose details hold the timeout value.
	 */
	private SignalListener onTimeout = new SignalListener<Event>() {
		@Override
        public void onEvent(Event event) {
			Logger.info("WeatherLoadTask.onTimeout()");
			if (!isRunning()) return;
			TaskError error = new TaskError("error", Localizer.localize("Update error"));
			error.setDetails("Timeout expired, ms=" + myTimeoutMs);
			errorFinish(error);
		}
	};

	/**
	 * Checks forecast responses, and only when debugging is enabled. Each interval's clouds value
	 * must be one of five names and its precipitation intensity one of four; any other value
	 * throws with the request URL. Missing intervals, clouds or intensity are skipped, and a
	 * JSONException on an element is logged and ends the check.
	 */
	private void checkWeather(WeatherDownloadTask downloadTask) {
		org.json.JSONObject json = downloadTask.getJson();
		String url = downloadTask.getUrl();
		if (!Debug.enabled) return;

		if (!"forecast".equals(downloadTask.getRequest().getRequestId())) return;
		JSONObject weather = JsonUtil.getObject(json, "weather");
		JSONObject intervals = JsonUtil.getObject(weather, "intervals", false);
		JSONArray intervalList = JsonUtil.getArray(intervals, "interval", false);
		if (intervalList == null) return;
		int length = intervalList.length();
		for (int i = 0; i < length; i++) {
			JSONObject interval;
			try {
				interval = (JSONObject)intervalList.get(i);
			} catch (JSONException e1) {
				Logger.error(e1);
				return;
			}
			JSONObject sky = JsonUtil.getObject(interval, "sky/clouds", false);
			String cloudsValue = JsonUtil.getString(sky, "value");
			if (cloudsValue != null) {
				if (
						!ObjectUtil.equal(cloudsValue, "clear")
						&& !ObjectUtil.equal(cloudsValue, "fair")
						&& !ObjectUtil.equal(cloudsValue, "partlyCloudy")
						&& !ObjectUtil.equal(cloudsValue, "mostlyCloudy")
						&& !ObjectUtil.equal(cloudsValue, "overcast")
				) {
					throw new RuntimeException("unexpected cloud value, value=\"" + cloudsValue + "\"\nurl=" + url);
				}
			}

			JSONObject precipitation = JsonUtil.getObject(interval, "sky/precipitation", false);
			if (precipitation == null) continue;
			String intensityValue = JsonUtil.getString(precipitation, "intensity");
			if (intensityValue == null) continue;
			if (
					!ObjectUtil.equal(intensityValue, "unknown")
					&& !ObjectUtil.equal(intensityValue, "heavy")
					&& !ObjectUtil.equal(intensityValue, "regular")
					&& !ObjectUtil.equal(intensityValue, "light")
			) {
				throw new RuntimeException("unexpected intensity value, value=\"" + intensityValue + "\"\nurl=" + url);
			}
		}
	}

	/**
	 * A request without clientItem is reported to crash logging as a non-fatal exception, but the
	 * task is still created.
	 */
	public WeatherLoadTask(WeatherRequest request) {
		setThreadController(AppRuntime.getInstance().mainThread);
		setName("WeatherLoadTask, request=" + request.getRequestId());
		setMyLabel(Localizer.localize("Updating weather"));
		myRequest = request;
		if (request.clientItem == null) {
			Crashlytics.setString("request", "" + request);
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}
	}

	public void setTimeoutMs(long value) {
		myTimeoutMs = value;
	}

	@Override
	public String toString () {
		return "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
	}
	
	/**
	 * Work is needed when the request ignores the local cache, there is no in-memory record, or
	 * the record is not updated or carries an error. For example, an updated record with no error
	 * and ignoreLocalCache false gives false.
	 */
	@Override
	protected boolean doNeed () {
		if (myRequest.ignoreLocalCache) return true;
		WeatherCache cache = WeatherManager.geti().getCache();
		WeatherCacheRecord cacheRecord = cache.getRecord(myRequest, false);
		if (cacheRecord == null) return true;
		return !cacheRecord.isUpdated() || cacheRecord.getError() != null;
	}
	
	@Override
	protected void doStart () {
		log("doStart: %s", myRequest);
		WeatherManager weatherManager = WeatherManager.geti();
		// Requests match on location and request id; the provider id must also match unless this
		// request's provider id is null.
		WeatherLoadTask existingTask = weatherManager.findWeatherTask(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
		if (existingTask != null) {
			// The timer also runs when following another task, so this task can still time out if
			// the followed one never finishes.
			if (myTimeoutMs != DEFAULT_TIMEOUT) {
				startTimeoutTimer();
			}
			myPendingTask = existingTask;
			myPendingTask.getOnProgressSignal().add(onPendingLoadProgress);
			myPendingTask.getOnFinishSignal().add(onPendingLoadFinish);

			return;
		}
		// Registration comes before the cache lookup, so tasks that start later find this one and
		// follow it instead of loading the same data twice.
		weatherManager.handleWeatherTaskLaunch(this);
		WeatherCache cache = weatherManager.getCache();
		WeatherCacheRecord record = cache.getRecord(myRequest, false);
		if (record != null) {
			onCacheRecordReady(record);
		}
		else {
			Task cacheRecordTask  = new WeatherCacheFileLoadTask(myRequest);
			cacheRecordTask.setOnFinishCallback(onCacheRecordTaskFinish);
			cacheRecordTask.start();
		}
	}

	@Override
	protected void doFinish (TaskEvent event) {
		log("doFinish");
		// The listeners are removed before the cancel call, so a cancelled download cannot call
		// back into this finished task.
		if (myDownloadTask != null) {
			myDownloadTask.getOnProgressSignal().remove(onWeatherDownloadProgress);
			myDownloadTask.getOnFinishSignal().remove(onWeatherDownloadFinish);
			if (!myDownloadTask.isFinished()) myDownloadTask.cancel();
		}
		if (myTimeoutTimer != null) {
			myTimeoutTimer.getOnTick().remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		// Only a task that registered itself is removed from the manager's pool; a follower just
		// drops its listeners on the followed task.
		if (myPendingTask == null) WeatherManager.geti().handleWeatherTaskFinish(event);
		else {
			myPendingTask.getOnProgressSignal().remove(onPendingLoadProgress);
			myPendingTask.getOnFinishSignal().remove(onPendingLoadFinish);
			myPendingTask = null;
		}
		myDownloadTask = null;
	}

	/**
	 * An updated, error-free record ends the task unless the request ignores the local cache.
	 * Without network the task fails with "noConnection"; otherwise it logs the record's state and
	 * starts a download.
	 */
	private void onCacheRecordReady(WeatherCacheRecord record) {
		if (record != null && record.isUpdated() && record.getError() == null) {
			if (!myRequest.ignoreLocalCache) {
				done();
				return;
			}
		}
		if (!AppRuntime.getInstance().isNetworkAvailable()) {
			errorFinish(new TaskError("noConnection", "No connection"));
			return;
		}

		String diag = "WeatherLoadTask before downloadWeather(), ignoreLocalCache=" + myRequest.ignoreLocalCache;
		if (record != null) diag += ", isUpdated=" + record.isUpdated() + ", error=" + record.getError() + ", record.nextUpdateTime=" + TimeUtil.formatTime(record.getNextUpdateTime()) + ", gmtNow=" + TimeUtil.formatTime(TimeUtil.now());
		Logger.info(diag);

		downloadWeather();		
	}
	
	private void startTimeoutTimer() {
		// Callers start the timer only when the timeout differs from DEFAULT_TIMEOUT, so a zero
		// timeout here breaks that precondition.
		if (myTimeoutMs == 0) throw new RuntimeException("myTimeoutMs is 0");
		if (myTimeoutTimer == null) myTimeoutTimer = new Ticker(myTimeoutMs, 1);
		myTimeoutTimer.getOnTick().add(onTimeout);
		myTimeoutTimer.reset();
		myTimeoutTimer.start();
	}

	private void downloadWeather() {
		log("downloadWeather:");
		if (myTimeoutMs != DEFAULT_TIMEOUT) {
			startTimeoutTimer();
		}
		
		WeatherDownloadTask downloadTask = new WeatherDownloadTask(myRequest);
		// Chains the construction stacks so that a download failure trace leads back to where this
		// load task was created.
		downloadTask.getConstructionStack().initCause(getConstructionStack());
		downloadTask.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + myRequest.getRequestId());
		myDownloadTask = downloadTask;
		myDownloadTask.getOnProgressSignal().add(onWeatherDownloadProgress);
		myDownloadTask.getOnFinishSignal().add(onWeatherDownloadFinish);
		myDownloadTask.start();
    }
	
	public WeatherDownloadTask getDownloadTask() {
		return myDownloadTask;
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}	
}
