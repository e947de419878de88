/*
 * Loads one cached weather record from the JSON file whose path is derived from the request the
 * same way WeatherCache names its files. A file reader child runs first on the IO executor. When
 * it produced JSON, a second child is added to the group that builds a record for the request and
 * fills it from that JSON. If the file is missing or unreadable, no parsing happens and getRecord
 * returns null.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import lib.core.Logger;
import common.base.AppRuntime;
import app.lib.json.JsonFileReader;
import app.lib.runtime.task.TaskGroup;

import org.json.JSONObject;

import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherRequest;

public class WeatherCacheFileLoadTask extends TaskGroup {
	private final String myPath;
	/**
	 * Written by the parsing child; stays null until that child has run.
	 */
	WeatherCacheRecord myRecord;

	public WeatherCacheFileLoadTask(WeatherRequest request) {
		myPath = buildFilePath(request);
		File file = new File(myPath);
		JsonFileReader loadTask = new JsonFileReader(file);
		// A missing file is an expected outcome here, handled by the null JSON check.
		loadTask.setSilent(true);
		loadTask.setExecutor(IOExecutor.geti().getExecutor());

		loadTask.getOnFinishSignal().addOnce((event)->{
			JSONObject json = loadTask.getJson();
			if (json == null) return;
			IOExecutorTask processingTask = new IOExecutorTask() {
				@Override
				protected void doRun() {
					WeatherCacheRecord record = WeatherLoadFromCacheTask.buildCacheRecord(request);
					record.readJson(json);
					myRecord = record;
				}
			};
			Logger.debug("WeatherCacheFileLoadTask.loadTask.onFinishSignal(), myPath=" + myPath);
			// Added to this group after the reader finishes, so parsing always follows the read.
			add(processingTask);
		});

		add(loadTask);
	}

	private static String buildFilePath(WeatherRequest request) {
		// Uses the resolved provider id, matching the key used when WeatherCache saved the file.
		String cacheFileName = WeatherCache.createCacheFileName(request.getLocationId(), request.getRequestId(), request.resolveServerProviderId());
		Context ctx = AppRuntime.getInstance().getContext();
		return new File(WeatherCache.getCacheDir(ctx), cacheFileName).getAbsolutePath();
	}

	public String getPath() {
		return myPath;
	}

	/**
	 * @return WeatherCacheRecord previously loaded from file.
	 */
	public WeatherCacheRecord getRecord() {
		return myRecord;
	}
}
