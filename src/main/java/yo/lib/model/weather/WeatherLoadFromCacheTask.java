/*
 * Makes sure WeatherCache holds a record for one WeatherRequest, on the main thread controller. If
 * the cache already has a record when the task is built, doNeed is false and nothing is loaded.
 * Otherwise doStart reads the cache file on the IO executor, and an IOExecutorTask parses any JSON
 * into a new record. onRecordTaskFinish then stores the record in the cache and completes the
 * task. A record that appears in the cache in the meantime is preferred over the loaded one.
 */
package yo.lib.model.weather;

import android.content.Context;

import java.io.File;

import common.base.AppRuntime;
import app.lib.json.JsonFileReader;
import task.core.Task;
import task.core.TaskEvent;

import org.json.JSONObject;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;

public class WeatherLoadFromCacheTask extends Task {
	private Context myContext;
	WeatherRequest myRequest;
	WeatherCacheRecord myCacheRecord;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		this.myContext = AppRuntime.getInstance().getContext();
		this.setThreadController(AppRuntime.getInstance().mainThread);
		if (request.getRequestId() == null) {
			throw new IllegalStateException("requestId is null");
		} else {
			this.setName("WeatherLoadFromCacheTask, request=" + request.getRequestId());
			this.setMyLabel("Updating weather");
			this.myRequest = request;
			WeatherCache cache = WeatherManager.geti().getCache();
			// A record found here makes doNeed return false, so the file read is skipped.
			WeatherCacheRecord record = cache.getRecord(this.myRequest, false);
			if (record != null) {
				this.myCacheRecord = record;
			}
		}
	}

	public static WeatherCacheRecord buildCacheRecord(WeatherRequest request) {
		String locationId = request.getLocationId();
		String requestId = request.getRequestId();
		String providerId = request.resolveServerProviderId();
		byte recordType = -1;
		// The switch picks a case by hash and then confirms it with equals: "current" → 0,
		// "forecast" → 1, "nowcasting" → 2. Any other id stays -1 and throws below.
		switch (request.getRequestId().hashCode()) {
			case -1409255251:
				if (requestId.equals("nowcasting")) {
					recordType = 2;
				}
				break;
			case 466733563:
				if (requestId.equals("forecast")) {
					recordType = 1;
				}
				break;
			case 1126940025:
				if (requestId.equals("current")) {
					recordType = 0;
				}
		}

		WeatherCacheRecord result = null;
		switch (recordType) {
			case 0:
				result = new CurrentWeatherRecord(locationId, requestId, providerId);
				break;
			case 1:
			// Nowcasting and forecast share ForecastWeatherRecord; only current uses
			// CurrentWeatherRecord.
			case 2:
				result = new ForecastWeatherRecord(locationId, requestId, providerId);
				break;
			default:
				throw new IllegalArgumentException("Unknown request id " + request.getRequestId());
		}

		return result;
	}

	final void onRecordTaskFinish() {
		// A cancelled task stores nothing and never calls done().
		if (!this.isCancelled()) {
			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheRecord record = cache.getRecord(this.myRequest, false);
			if (record != null) {
				// A record in the cache wins, and any record parsed from the file is discarded.
				this.myCacheRecord = record;
				this.done();
			} else {
				if (this.myCacheRecord == null) {
					// No JSON was read, so an empty record is built and cached. Later loads then
					// find a record even though no file exists.
					this.myCacheRecord = buildCacheRecord(this.myRequest);
				}

				cache.putRecord(this.myCacheRecord);
				this.done();
			}
		}
	}

	@Override
	protected boolean doNeed() {
		return this.myCacheRecord == null;
	}

	@Override
	protected void doStart() {
		// The name uses resolveServerProviderId, the same provider id that buildCacheRecord gives
		// the record, so the file and the record correspond.
		String fileName = WeatherCache.createCacheFileName(this.myRequest.getLocationId(), this.myRequest.getRequestId(), this.myRequest.resolveServerProviderId());
		File file = new File(WeatherCache.getCacheDir(this.myContext), fileName);
		final JsonFileReader loadTask = new JsonFileReader(file);
		loadTask.setSilent(true);
		loadTask.setExecutor(IOExecutor.geti().getExecutor());
		loadTask.getOnFinishSignal().addOnce(event -> {
			final JSONObject json = loadTask.getJson();
			// With no JSON, the finish step is called directly, and it caches a freshly built
			// record.
			if (json == null) {
				this.onRecordTaskFinish();
			} else {
				(new IOExecutorTask() {
					@Override
					protected void doFinish(TaskEvent e) {
						WeatherLoadFromCacheTask.this.onRecordTaskFinish();
					}

					@Override
					protected void doRun() {
						// Parsing runs on the IO executor. onRecordTaskFinish then runs from this
						// task's doFinish.
						WeatherCacheRecord record = buildCacheRecord(WeatherLoadFromCacheTask.this.myRequest);
						record.readJson(json);
						WeatherLoadFromCacheTask.this.myCacheRecord = record;
					}
				}).start();
			}
		});
		loadTask.start();
	}

	public WeatherCacheRecord getRecord() {
		return this.myCacheRecord;
	}

	public WeatherRequest getRequest() {
		return this.myRequest;
	}

}
