/*
 * Deletes weather cache files by file age alone, independent of which records are currently in
 * memory.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import java.io.File;

import lib.core.Logger;
import common.base.AppRuntime;

import yo.lib.model.location.database.IOExecutorTask;

/**
 * Scans the weather cache directory for ".json" files older than 7 days and deletes each one.
 */
public class WeatherCachePurgeTask extends IOExecutorTask {
	private Context myContext;
	private static final String LOG_TAG = "WeatherCachePurgeTask";

	public WeatherCachePurgeTask() {
		myContext = AppRuntime.getInstance().getContext();
	}

	@Override
	protected void doRun() {
		Logger.log(LOG_TAG, "doRun", new Object[0]);
		File dir = WeatherCache.getCacheDir(myContext);
		if (!dir.exists()) return;
		// Only ".json" files are considered; anything else in the directory is left alone.
		File[] files = dir.listFiles((pathname) -> {
			return pathname.getName().endsWith(WeatherCache.CACHE_FILE_EXTENSION);
		});
		Logger.log(LOG_TAG, "run: %d files found", files.length);
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			long now = System.currentTimeMillis();
			// Age is measured from the last write, so a record that is saved again keeps its file.
			long age = now - file.lastModified();
			// 7 * 86400000 is 604,800,000 ms, which fits in an int before widening to long.
			if (age > 7 * 86400000) {
				Logger.log(LOG_TAG, "run: removing %s", file.getName());
				file.delete();
			}
		}
	}
}
