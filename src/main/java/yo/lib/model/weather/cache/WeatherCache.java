/*
 * Keeps downloaded weather records in an in-memory map on the main thread, keyed by normalized
 * location id, request id and resolved provider id, and writes changed records to JSON files in a
 * cache directory. A download result enters through afterWeatherDownload, which checks it for
 * errors and missing payloads, then either stamps an error on the record or parses new current,
 * nowcasting or forecast records into the map. Each change marks records as save-pending,
 * schedules a delayed validation that purges old records and starts a save, and dispatches
 * onWeatherChange. Only one save task runs at a time; a save requested meanwhile is replayed when
 * it finishes.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib.core.Logger;
import common.base.AppRuntime;
import lib.core.TaskError;
import app.lib.json.JsonFileWriter;
import core.lib.json.JsonUtil;
import lib.core.engine.Debug;
import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import task.core.Task;
import task.core.TaskEvent;
import app.lib.runtime.task.TaskGroup;
import ui.event.Signal;
import app.lib.thread.DelayedAction;

import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import rs.lib.util.Assert;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

public class WeatherCache {
	public static final String CACHE_FILE_EXTENSION = ".json";
	private static final String LOG_TAG = "WeatherCache";
	/**
	 * Upper bound for the server's maxAge header: 86400 seconds, one day.
	 */
	private static final int MAX_AGE_LIMIT_SEC = 86400;
	/**
	 * In-memory age limit for non-forecast records (86,400,000 ms); it also sets the minimum
	 * interval between purges.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 24 * 60 * 60 * 1000;
	/**
	 * Forecast records are kept five times longer, 432,000,000 ms.
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 5 * CURRENT_WEATHER_EXPIRATION_MS;
	/**
	 * Set when save() is called while a save task is still running, so the finish listener starts
	 * one more save.
	 */
	private boolean myIsSavePending;
	public Signal onWeatherChange = new Signal();
	public Signal onSaveTaskLaunch = new Signal();
	private String path = null;
	private Map<String, WeatherCacheRecord> myRecordMap;
	/**
	 * Wall-clock time of the last purge; it starts at 0, so the first purgeEntities call always
	 * scans.
	 */
	private long myLastPurgeGmt;
	/**
	 * Non-null only while a save is in progress, which is how save() detects an overlapping
	 * request.
	 */
	private Task myRunningSaveTask;

	/**
	 * Runs when the delayed validation fires on the main thread, after changes have scheduled it.
	 */
	private final Runnable onValidate = () -> {
		purgeEntities();
		save();
	};
	private SignalListener onSaveTaskFinish = new SignalListener<Event>() {

		@Override
		public void onEvent(Event e) {
			Logger.debug("WeatherCache.onSaveTaskFinish()");
			// Detaches from the finished task so the same listener can be attached to the next
			// task without piling up.
			myRunningSaveTask.getOnFinishSignal().remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				// Collects only records marked save-pending since the previous task's snapshot was
				// taken.
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError oom) {
					Logger.log("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
					// Clearing the reference lets a later save() start fresh instead of waiting
					// for a task that never started.
					myRunningSaveTask = null;
				}
			} else {
				myRunningSaveTask = null;
			}
		}


	};
	private final DelayedAction myValidateAction;

	public WeatherCache() {
		myRecordMap = new ConcurrentHashMap<>();
		// Validation runs on the main thread, matching the main-thread checks in purge and save.
		myValidateAction = new DelayedAction(onValidate, "WeatherCache.validate", AppRuntime.getInstance().mainThread);
	}

	/**
	 * @return The directory where all cache file are persisted.
	 */
	public static File getCacheDir (Context context) {
		return new File(context.getCacheDir(), "weather");
	}

	/**
	 * The callback is optional and receives whatever record the load task produced once it
	 * finishes.
	 */
	public void asyncRequestRecord(WeatherRequest request, WeatherCacheRecord.Callback callback) {
		if (request == null) throw new IllegalStateException("request is null");
		WeatherLoadFromCacheTask t = new WeatherLoadFromCacheTask(request);
		t.setOnFinishCallback((event) -> {
			WeatherCacheRecord r = t.getRecord();
			if (callback != null) callback.run(r);
		});
		t.start();
	}

	/**
	 * Keeps or creates the record for the request and stamps the error and attempt time on it. Any
	 * existing weather data is left in place, so listeners still get a change event for the failed
	 * attempt.
	 */
	private void onWeatherDownloadError(WeatherDownloadTask task) {
		WeatherRequest request = task.getRequest();
		TaskError error = task.getError();
		long gmt = TimeUtil.now();
		WeatherCacheRecord record = getRecord(request, true);
		record.setError(error);
		record.setDownloadTime(gmt);
		record.setStationId(request.getStationId());
		record.setSavePending(true);
		myValidateAction.schedule();
		WeatherChangeEvent e = new WeatherChangeEvent(request.getLocationId(), request.getRequestId(), request.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Cancelled downloads are ignored before the thread check. The remaining checks handle an
	 * error first, then a null response (thrown in debug builds, logged otherwise), then a
	 * response without a "weather" object (reported to the crash reporter). Only a response that
	 * passes all three reaches onWeatherDownloadSuccess.
	 */
	public void afterWeatherDownload(WeatherDownloadTask task) {
        if (task.isCancelled()) return;
		if (!AppRuntime.getInstance().isMainThread()) throw new RuntimeException("Not main thread");

		WeatherRequest request = task.getRequest();
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		String providerId = request.getProviderId();
		JSONObject response = task.getJson();
		if (Logger.enabled) Logger.debug("WeatherCache.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
		TaskError error = task.getError();
		if (error != null) {
			onWeatherDownloadError(task);
			return;
		}
		if (response == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("url=");
			sb.append(task.getUrl());
			sb.append(", ");
			sb.append("error=");
			sb.append(error);
			sb.append(", task.cancelled=");
			sb.append(task.isCancelled());

			if (Debug.enabled) throw new RuntimeException("WeatherCache.update(), response is null\n" + sb);
			Logger.log("WeatherCache.update(), response is null", sb.toString());
			return;
		}

		JSONObject weather = JsonUtil.getObject(response, "weather");
		if (weather == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("weather is null");
			sb.append(", ");
			sb.append("response...\n");
			sb.append((response != null) ? response.toString() : "null");
			sb.append(", ");
			sb.append("response.data...\n");
			sb.append(task.debugGetData());
			sb.append("\nurl=");
			sb.append(task.getUrl());
			com.crashlytics.android.Crashlytics.logException(new IllegalStateException(sb.toString()));
			return;
		}

		onWeatherDownloadSuccess(request, response);
	}

	/**
	 * Parses a successful response into a new record, replacing any cached one for the same key.
	 * The location's server info is updated first, from the provider id the server reports. A
	 * "current" response also yields a "nowcasting" record when the response carries a
	 * "nowcasting" object.
	 */
	public void onWeatherDownloadSuccess(WeatherRequest request, JSONObject response) {
		String requestId = request.getRequestId();
		String locationId = request.getLocationId();

		JSONObject weather = JsonUtil.getObject(response, "weather");
		JSONObject providerJson = JsonUtil.getObject(weather, "provider");
		String serverProviderId = JsonUtil.getString(providerJson, "id");

		StationInfo stationInfo = null;
		// Station data is read only for current-weather responses; forecasts leave stationInfo
		// null.
		if (ObjectUtil.equal(requestId, "current")) {
			JSONObject stationJson = JsonUtil.getObject(weather, "station");
			stationInfo = StationInfo.fromJson(stationJson);
		}

		// The server must report which provider answered; without it the crash reporter gets the
		// request and the call throws.
		if (serverProviderId == null) {
			com.crashlytics.android.Crashlytics.setString("request", request.toString());
			throw new IllegalStateException("serverProviderId is null");
		}
		updateServerLocationInfo(request, serverProviderId, stationInfo);

		// Resolved after updateServerLocationInfo, so the cache key can reflect a provider id that
		// was just learned from the server.
		String providerId = request.resolveServerProviderId();
		String normalizedLocationId = LocationUtil.normalizeId(request.getLocationId());

		if ("current".equals(requestId)) {
			WeatherCacheRecord currentWeatherRecord = new CurrentWeatherRecord(normalizedLocationId, requestId, providerId);
			currentWeatherRecord.readWeatherJson(weather);
			updateCache(request, response, currentWeatherRecord);

			JSONObject nowcastingJson = JsonUtil.getObject(response, "nowcasting");
			boolean hasNowcasting = nowcastingJson != null;
			if (hasNowcasting) {
				// Nowcasting gets its own request object so that updateCache files it under the
				// "nowcasting" key, not "current".
				WeatherRequest nowcastingRequest = new WeatherRequest(locationId, "nowcasting");
				nowcastingRequest.setProviderId(providerId);
				ForecastWeatherRecord nowcastingRecord = new ForecastWeatherRecord(normalizedLocationId, "nowcasting", providerId);
				nowcastingRecord.readNowcastingJson(weather, nowcastingJson);
				updateCache(nowcastingRequest, response, nowcastingRecord);
			}
		} else if ("forecast".equals(requestId)) {
			ForecastWeatherRecord forecastRecord = new ForecastWeatherRecord(normalizedLocationId, requestId, providerId);
			forecastRecord.readForecastJson(weather);
			long serverUpdateTime = forecastRecord.getUpdateTime();
			long gmt = TimeUtil.now();
			long since = gmt - serverUpdateTime;
			// Two days in ms, 172,800,000; a forecast whose server update time is older than this
			// is only logged, and it is still cached.
			long limit = 2 * 24 * 60 * 60 * 1000L;
			if (since > limit) Logger.log("ForecastWeatherRecord update time is older than 2 days, updateTime=" + serverUpdateTime + ", gmt=" + gmt);
			updateCache(request, response, forecastRecord);
		} else {
			throw new IllegalArgumentException("Unknown request type " + requestId);
		}

		myValidateAction.schedule();
		// The event carries the provider id from the response rather than the resolved one used
		// for the key.
		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, serverProviderId);
		onWeatherChange.dispatch(e);
	}

	/**
	 * Returns the cached record for the request's key. If none exists and create is true, a new
	 * record built by the load task's builder is stored and returned; otherwise null.
	 */
	public WeatherCacheRecord getRecord(WeatherRequest request, boolean create) {
		String providerId = request.resolveServerProviderId();
		if (!AppRuntime.getInstance().isMainThread()) throw new RuntimeException("Not main thread");

		String key = createCacheKey(LocationUtil.normalizeId(request.getLocationId()), request.getRequestId(), providerId);

		Map<String, WeatherCacheRecord> cache = myRecordMap;
		if (cache.containsKey(key)) return cache.get(key);

		WeatherCacheRecord record = cache.get(key);
		if (record == null && create) {
			record = WeatherLoadFromCacheTask.buildCacheRecord(request);
			cache.put(key, record);
		}
		return record;
	}
	
	/**
	 * Stores the server-chosen provider, and for "current" also the station, only when the request
	 * did not pin them itself. The location info is re-applied only if this leaves the server info
	 * invalid. If the location is unknown, it logs and does nothing.
	 */
	private void updateServerLocationInfo(WeatherRequest request, String serverProviderId, StationInfo stationInfo) {
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(locationId);
        if (info == null) {
            Logger.log("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
            return;
        }
		ServerLocationInfo serverInfo = info.getServerInfo();
        if (ObjectUtil.equal("current", requestId)) {
        	if (request.getProviderId() == null) {
        		serverInfo.setProviderId("current", serverProviderId);
        	}
			if (request.getStationId() == null) {
				serverInfo.setStationInfo(stationInfo);
			}
        } else if (ObjectUtil.equal("forecast", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setProviderId("forecast", serverProviderId);
			}
		}
        if (serverInfo.isInvalid()) {
			if (Logger.enabled) Logger.debug("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			serverInfo.apply();
			info.requestDelta().server = true;
        	info.apply();
        }
	}

	/**
	 * Puts received weather into the cache and marks it for saving
	 */
	private void updateCache(WeatherRequest request, JSONObject response, WeatherCacheRecord record) {
		long gmt = TimeUtil.now();
		JSONObject httpHeaders = JsonUtil.getObject(response, "httpHeaders");
		// Without headers the record is not stored at all, so the previous cache entry stays.
		if (httpHeaders == null) {
			Logger.error("WeatherCache.this.fillResponse(), httpHeaders missing");
			return;
		}
		// Stays -1 when the header has no usable maxAge, which is passed on as the record's expire
		// age.
		int maxAgeSec = -1;
		try {
			maxAgeSec = JsonUtil.getInt(httpHeaders, "maxAge");
		}
		catch (NumberFormatException e) {
			Logger.error("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
		}
		// For example, a maxAge of 172800 is cut to 86400.
		if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
			Logger.log("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + maxAgeSec);
			maxAgeSec = MAX_AGE_LIMIT_SEC;
		}
		if (Logger.enabled) Logger.debug("WeatherCache.update(), before record.setDownloadTime(), locationId=" + request.getLocationId() + ", requestId=" + request.getRequestId() + ", providerId=" + request.getProviderId() + ", gmt=" + gmt + ", gmt.toString()=" + WeatherCacheRecord.downloadTimeToString(gmt));

		// Stored without flags because the caller schedules validation and dispatches the change
		// event once for the whole response.
		putRecord(request, record, /* isSavePending */ false, /* notify */ false);
		// A successful download clears any error left by an earlier failed attempt.
		record.setError(null);
		record.setSuccessfulDownloadTime(gmt);
		record.setExpireAgeSec(maxAgeSec);
		record.setDownloadTime(gmt);
		record.setStationId(request.getStationId());
		record.setSavePending(true);
	}

	private void log(String s, Object... args) {
		Logger.log(LOG_TAG, s, args);
	}

	/**
	 * Removes obsolete records, at most once a day.
	 */
	private void purgeEntities() {
		Assert.assertMainThread();
		long now = System.currentTimeMillis();
		long durationMs = now - myLastPurgeGmt;
		long limitMs = CURRENT_WEATHER_EXPIRATION_MS;
		// For example, a call 10 hours after the last purge returns at once; after 25 hours it
		// scans.
		if (durationMs < limitMs) return;

		Logger.log(LOG_TAG, "purgeEntities: ", new Object[0]);
		Map<String, WeatherCacheRecord> entities = myRecordMap;
		int purgeCount = 0;
		// Removing entries while iterating over keySet is allowed here because the map is a
		// ConcurrentHashMap.
		for (String key : entities.keySet()) {
			WeatherCacheRecord record = entities.get(key);
			long expirationMs = CURRENT_WEATHER_EXPIRATION_MS;
			if ("forecast".equals(record.getRequestId())) {
				expirationMs = FORECAST_WEATHER_EXPIRATION_MS;
			}
			long t = record.getDownloadTimeAsDate();
			// Keeps records whose download is younger than their limit; a current record
			// downloaded 30 hours ago is purged, a forecast of the same age is kept.
			if (System.currentTimeMillis() - t < expirationMs) continue;

			Logger.log(LOG_TAG, "purgeEntities: purging %s", key);
			entities.remove(key);
			purgeCount++;
		}

		// Set after the scan, so the next full scan waits another day even if nothing was purged.
		myLastPurgeGmt = System.currentTimeMillis();
		Logger.log(LOG_TAG, "purgeEntities: purged %d. Record count %d", purgeCount, entities.size());
	}


	private JSONObject createErrorNode(Exception e) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", e.getClass().getName());
			o.put("message", e.getMessage());
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		return o;
	}

	private String createCacheKey(WeatherCacheRecord record) {
		return createCacheKey(record.getLocationId(), record.getRequestId(), record.getProviderId());
	}

	/**
	 * Takes the pending records and clears their flags in one pass, so each change is written by
	 * one task unless the record is marked again.
	 */
	private List<WeatherCacheRecord> getEntitiesForSaving() {
		Map<String, WeatherCacheRecord> entities = myRecordMap;

		List<WeatherCacheRecord> list = new ArrayList<>(entities.size());
		Set<String> keys = entities.keySet();
		for (String key : keys) {
			WeatherCacheRecord e = entities.get(key);
			if (!e.isSavePending()) continue;
			list.add(entities.get(key));
			e.setSavePending(false);
		}
		log("getUpdatedEntities: total=%d, updated=%d", entities.size(), list.size());
		return list;
	}

	/**
	 * Builds one JSON file writer per record at construction time, on the calling thread, so the
	 * files hold the records' state as of that moment. The writers run on the IO executor.
	 */
	private class SaveTask extends TaskGroup {
		private final List<WeatherCacheRecord> myEntities;

		public SaveTask(List<WeatherCacheRecord> entities) {
			myEntities = entities;
			Context context = AppRuntime.getInstance().getContext();
			for (int i = 0; i < myEntities.size(); i++) {
				WeatherCacheRecord e = myEntities.get(i);
				File file = new File(getCacheDir(context), createCacheFileName(e));
				// Creates the "weather" cache directory on the first save.
				file.getParentFile().mkdirs();
				JsonFileWriter t = new JsonFileWriter(file.getAbsolutePath(), e.toJson());
				t.setExecutor(IOExecutor.geti().getExecutor());
				add(t);
			}
		}

		@Override
		protected void doStart () {
			TaskEvent event = new TaskEvent(TaskEvent.Companion.getStartType());
			event.setTarget(this);
			// Listeners are told before the child writers start.
			onSaveTaskLaunch.dispatch(event);
			super.doStart();
		}
	}

	/**
	 * Persists the data
	 */
	private void save() {
		Logger.trace(LOG_TAG, LOG_TAG + ".save()");
		// Pairs with the main-thread checks around myRunningSaveTask, which is read and written
		// without locks.
		if (!AppRuntime.getInstance().isMainThread()) throw new RuntimeException("Not main thread");

		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}

		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.setName("myRunningSaveTask");
		// The finish listener is what clears myRunningSaveTask; without it every later save would
		// only set the pending flag.
		myRunningSaveTask.getOnFinishSignal().add(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		} catch (OutOfMemoryError oom) {
			myRunningSaveTask = null;
		}
	}

	
	/**
	 * Just remove from current weather cache.
	 */
	public void removeRecord(WeatherCacheRecord record) {
		// The record's own ids form the key, so this matches only if they equal those used when
		// the record was stored.
		log("removeRecord: %s", record);
		String key = createCacheKey(record);
		myRecordMap.remove(key);
	}

	public static final String createCacheFileName(WeatherCacheRecord record) {
		return createCacheFileName(record.getLocationId(), record.getRequestId(), record.getProviderId());
	}

	public static final String createCacheFileName(String locationId, String requestId, String providerId) {
		String key = createCacheKey(locationId, requestId, providerId);
		// Strips every "gn:" from keys that begin with it; for example, key "gn:123_current_p1"
		// becomes file "123_current_p1.json".
		return key.startsWith("gn:") ? key.replace("gn:", "") + CACHE_FILE_EXTENSION : key + CACHE_FILE_EXTENSION;
	}

	public static String createCacheKey(String locationId, String requestId, String providerId) {
		// A null provider is simply left out: ("abc", "forecast", null) gives "abc_forecast", and
		// with provider "p1" it gives "abc_forecast_p1".
		String s = locationId + "_" + requestId;
		if (providerId != null) s += "_" +  providerId;
		return s;
	}

	/**
	 * Puts the record into {@link #myRecordMap}
	 * @param isSavePending marks the record for saving and schedules validation
	 * @param notify dispatches {@link #onWeatherChange}
	 */
	public WeatherCacheRecord putRecord(WeatherRequest request, WeatherCacheRecord record, boolean isSavePending, boolean notify) {
		Assert.assertMainThread();
		// The key uses the resolved provider id, the same one getRecord uses, so records put here
		// are found there.
		String providerId = request.resolveServerProviderId();
		String normalizedLocationId = LocationUtil.normalizeId(request.getLocationId());
		String key = createCacheKey(LocationUtil.normalizeId(normalizedLocationId), request.getRequestId(), providerId);
		myRecordMap.put(key, record);		
		if (isSavePending) {
			record.setSavePending(true);
			myValidateAction.schedule();
		}
		if (notify) {
			// The event carries the normalized location id and the resolved provider id.
			WeatherChangeEvent e = new WeatherChangeEvent(normalizedLocationId, request.getRequestId(), providerId);
			onWeatherChange.dispatch(e);
		}
		return record;
	}
	

	/**
	 * Puts the record and dispatches {@link #onWeatherChange}, without scheduling a save.
	 */
	public void putRecord(WeatherCacheRecord record) {
		Assert.assertMainThread();
		String normalizedLocationId = LocationUtil.normalizeId(record.getLocationId());
		String key = createCacheKey(normalizedLocationId, record.getRequestId(), record.getProviderId());
		myRecordMap.put(key, record);
		WeatherChangeEvent e = new WeatherChangeEvent(record.getLocationId(), record.getRequestId(), record.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Dispatched with type "change"; any of the three ids may be null when the source record or
	 * request had none.
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}
}
