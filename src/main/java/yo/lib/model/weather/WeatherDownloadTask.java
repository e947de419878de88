/*
 * Downloads the weather JSON for one WeatherRequest from the YoServer script. The query URL is
 * built once, in the constructor, from the request, the server parameters and the server version.
 * The task reports its start and finish to the WeatherManager singleton. A download counts as
 * successful only when the response is a JSON object whose weather/updateTime value parses to a
 * defined time; otherwise the task finishes with an error.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lib.core.Logger;
import lib.core.Parameters;
import lib.core.TaskError;
import lib.core.json.JsonDownloadTask;
import core.lib.json.JsonUtil;
import core.lib.i18n.Localizer;
import lib.core.engine.Debug;
import task.core.TaskEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import rs.lib.util.Utils;

import yo.lib.model.server.YoServer;

public class WeatherDownloadTask extends JsonDownloadTask {
	public static final String ARG_CITEM = "citem";
	public static final String ARG_REQUEST = "request";
	private final WeatherRequest myRequest;
	
	public WeatherDownloadTask(WeatherRequest request) {
		// createUrl is static because it runs before this object's fields are set.
		super(createUrl(request));
		this.manual = request.manual;
		this.myRequest = request;
	}
	
	private static String createUrl(WeatherRequest request) {
		YoServer server = YoServer.geti();
		// Query order: request, location, optional provider and station, request params, server
		// params, version, flags, then output and format.
		String url = server.getServerScriptUrl() + "?";
		url += "request=" + request.getRequestId();
		url += "&location=" + request.getLocationId();
		if (request.getProviderId() != null) url += "&provider=" + request.getProviderId();
		if (request.getStationId() != null) url += "&station=" + request.getStationId();
		Map<String, String> params = new HashMap();
		// The request params are copied so that the cache-control entries added below do not
		// change request.params.
		params.putAll(request.params);
		if (request.ignoreServerCache) params.put("force_update", "true");
		// A unique value on each call gives each request a different URL, so HTTP caches cannot
		// answer it.
		if (request.ignoreHttpCache) params.put("no_cache", Utils.uniqueString());
		Iterator iterator = params.entrySet().iterator();
		
		String value;
		while(iterator.hasNext()) {
			Map.Entry e = (Map.Entry)iterator.next();
			String key = (String)e.getKey();
			value = (String)e.getValue();
			url = url + "&" + key + "=" + value;
		}
		
		Parameters serverParams = server.getParams();
		for (Object key : serverParams.keys()) {
			url = url + "&" + key + "=" + serverParams.get(key);
		}
		
		int version = YoServer.geti().version;
		// A version of 0 is left out of the URL.
		if (version != 0) url = url + "&version=" + version;
		
		if (request.background) {
			// background and manual are sent as bare flags, with no value.
			url += "&background";
		}

		if (request.clientItem != null) {
			url += "&citem=" + request.clientItem;
		}
		
		url += "&output=json&format=2";
		if (request.manual) url += "&manual";
		return url;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// The manager is told only after the base class has finished its own handling.
		WeatherManager.geti().handleWeatherDownloadTaskFinish(this);
	}
	
	@Override
	protected void doJsonComplete(Object data) {
		// An array response is thrown as an unchecked exception and does not go through
		// errorFinish.
		if (data instanceof JSONArray) throw new RuntimeException("JSONArray, myUri=" + this.myUrl);
		JSONObject json = (JSONObject)data;
		if (json == null) {
			Crashlytics.setString("loadTask", "" + this);
			Crashlytics.setString("url", this.myUrl);
			Crashlytics.logException(new IllegalStateException("WeatherLoadTask.onWeatherTaskFinish(), json is null"));
			this.errorFinish(new TaskError("loadError", "Update error"));
		} else {
			String updateTime = JsonUtil.getString(JsonUtil.getObject(json, "weather/updateTime"), "value");
			// In debug builds a missing or unparseable updateTime is thrown so it shows at once.
			// Otherwise it is logged and the task ends with a localized "Update error".
			if (TimeUtil.isUndefined(TimeUtil.parseTime(updateTime))) {
				Crashlytics.setString("updateTimeString", updateTime);
				Crashlytics.setString("url", myUrl);
				IllegalStateException error = new IllegalStateException("updateTime missing");
				if (Debug.enabled) {
					throw error;
				}

				Crashlytics.logException(error);
				this.errorFinish(new TaskError("error", Localizer.localize("Update error")));
			} else {
				this.done();
			}
		}
	}

	@Override
	protected void doStart() {
		Logger.log("WeatherDownloadTask.doStart(), request...\n" + this.myRequest);
		// The manager learns of the start before the base class begins the download.
		WeatherManager.geti().handleWeatherDownloadTaskStart(this);
		super.doStart();
	}

	public WeatherRequest getRequest() {
		return this.myRequest;
	}

}
