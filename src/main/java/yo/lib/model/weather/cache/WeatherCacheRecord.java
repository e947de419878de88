/*
 * Holds one cached weather result for a location and request kind, plus the metadata needed to
 * judge its age and to persist it as JSON. Subclasses supply the weather payload through
 * createCopy, doReadWeatherJson and writeWeatherJson, while this class handles the shared fields.
 * toJson and writeJson nest the payload under KEY_WEATHER only when weather is loaded and then add
 * the metadata, and readJson reads the same layout back. Times are kept as TimeUtil-formatted
 * strings and parsed on demand by isExpired, getNextUpdateTime and isUpdated, and the String time
 * setters pull future times back to now.
 */
package yo.lib.model.weather.cache;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;

import lib.core.Logger;
import lib.core.TaskError;
import lib.core.TaskErrorJson;
import core.lib.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.time.TimeUtil;
import rs.lib.util.Assert;
import rs.lib.util.Utils;

import yo.lib.model.weather.WeatherManager;

public abstract class WeatherCacheRecord implements Cloneable {
	/**
	 * Maximum age of a successful download before isExpired reports true: one hour for current
	 * weather and eight hours for forecast.
	 */
	private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 60 * 60 * 1000;
	private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 8 * 60 * 60 * 1000;

	private static final String DEFAULT_LOCATION_ID = "";
	private static final String DEFAULT_REQUEST_ID = "";
	private static final String DEFAULT_PROVIDER_ID = "";

	private static final String KEY_LOCATION_ID = "locationId";
	private static final String KEY_REQUEST_ID = "requestId";
	private static final String KEY_INTERNAL_PROVIDER_ID = "internalProviderId";
	private static final String KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime";
	private static final String KEY_DOWNLOAD_TIME = "downloadTime";
	private static final String KEY_EXPIRE_AGE_SEC = "expireAgeSec";
	private static final String KEY_ERROR = "error";
	private static final String KEY_STATION_ID = "stationId";

	protected static final String KEY_WEATHER = "weatherModel";
	/**
	 * True when the record holds a weather payload. It decides whether writeJson emits
	 * KEY_WEATHER, and readJson sets it from whether that key is present.
	 */
	protected boolean myIsWeatherLoaded;
	private String locationId = DEFAULT_LOCATION_ID;
	private String requestId = DEFAULT_REQUEST_ID;
	private String internalProviderId = DEFAULT_PROVIDER_ID;

	private String stationId;
	private String downloadTime;
	private int expireAgeSec;
	private String successfulDownloadTime;
	private TaskError error;
	/**
	 * Only stored and exposed here: it is not written to JSON and not carried over by clone.
	 */
	private boolean savePending;

	public static interface Callback {
		void run(WeatherCacheRecord record);
	}


	/**
	 * The ids must not be null. A null provider id is stored as DEFAULT_PROVIDER_ID, which
	 * getProviderId turns back into null.
	 */
	public WeatherCacheRecord(String locationId, String requestId, String providerId) {
		Assert.checkNotNull(locationId, "locationId can NOT be null");
		this.locationId = locationId;
		Assert.checkNotNull(requestId, "requestId can NOT be null");
		this.requestId = requestId;
		//ignore null
		this.internalProviderId = providerId != null ? providerId : DEFAULT_PROVIDER_ID;
	}

	/**
	 * Replaces a download time lying in the future with the current time.
	 */
	private String correctDownloadTime(String downloadTimeString) {
		long gmt = TimeUtil.now();
		long downloadTime = TextUtils.isEmpty(downloadTimeString) ? 0 : TimeUtil.parseTime(downloadTimeString);
		// A one-second margin tolerates small clock differences. With now at 1,000,000 ms, a
		// parsed time of 1,000,500 is kept, while 1,002,000 is replaced by now, formatted. Empty
		// input parses as 0 and is returned as given.
		if (downloadTime != 0 && downloadTime > gmt + DateUtils.SECOND_IN_MILLIS) {
			String correctedDownloadTimeString = TimeUtil.formatTime(gmt);
			Logger.warn("WeatherCacheRecord.correctDownloadTime(). Download time is in the future", "gmt=" + gmt + ", downloadTime=" + downloadTime + ", downloadTimeString=" + downloadTimeString + ", correctedTime=" + correctedDownloadTimeString + ", trace...\n" + Utils.stackTrace());
			downloadTimeString = correctedDownloadTimeString;
		}
		return downloadTimeString;
	}

	public static String downloadTimeToString(long time) {
		return TimeUtil.formatTime(time);
	}

	private void writeMeta(JSONObject json) {
		JsonUtil.put(json, KEY_LOCATION_ID, this.locationId);
		JsonUtil.put(json, KEY_REQUEST_ID, this.requestId);
		JsonUtil.put(json, KEY_INTERNAL_PROVIDER_ID, this.internalProviderId);
		JsonUtil.put(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, this.successfulDownloadTime);
		JsonUtil.put(json, KEY_DOWNLOAD_TIME, this.downloadTime);
		JsonUtil.put(json, KEY_EXPIRE_AGE_SEC, this.expireAgeSec);
		if (this.error != null) {
			JSONObject errorJson = new JSONObject();
			TaskErrorJson.toJson(this.error, errorJson);
			JsonUtil.put(json, KEY_ERROR, errorJson);
		}
		JsonUtil.put(json, KEY_STATION_ID, this.stationId);
	}

	@Override
	public Object clone() {
		// createCopy must supply the ids. downloadTime is assigned directly so it is not corrected
		// again, while successfulDownloadTime goes through its setter and so through
		// correctDownloadTime. The clone shares the same TaskError instance, and savePending is
		// not copied.
		WeatherCacheRecord clone = this.createCopy();
		clone.downloadTime = this.downloadTime;
		clone.setSuccessfulDownloadTime(this.successfulDownloadTime);
		clone.setExpireAgeSec(this.expireAgeSec);
		clone.setError(this.error);
		clone.setStationId(this.stationId);
		clone.myIsWeatherLoaded = this.myIsWeatherLoaded;
		return clone;
	}

	protected abstract WeatherCacheRecord createCopy();

	public String getDownloadTime() {
		return this.downloadTime;
	}

	public long getDownloadTimeAsDate() {
		if (TextUtils.isEmpty(this.downloadTime)) return 0;
		return TimeUtil.parseTime(this.downloadTime);
	}

	public TaskError getError() {
		return this.error;
	}

	public int getExpireAgeSec() {
		return this.expireAgeSec;
	}

	public String getInternalProviderId() {
		return this.internalProviderId;
	}

	public String getLocationId() {
		return this.locationId;
	}

	/**
	 * Adds the delay that WeatherManager derives from expireAgeSec, converted from seconds to
	 * milliseconds, to the last successful download. A result of 0 means there has been no
	 * successful download.
	 */
	public long getNextUpdateTime() {
		if (this.successfulDownloadTime == null) return 0;
		long result = TimeUtil.parseTime(this.successfulDownloadTime);
		result += WeatherManager.getUpdateDelaySec(getExpireAgeSec()) * DateUtils.SECOND_IN_MILLIS;
		return result;
	}

	public String getProviderId() {
		return (DEFAULT_PROVIDER_ID.equals(this.internalProviderId)) ? null : this.internalProviderId;
	}

	public String getRequestId() {
		return this.requestId;
	}

	public String getStationId() {
		return this.stationId;
	}

	public String getSuccessfulDownloadTime() {
		return this.successfulDownloadTime;
	}

	public long getSuccessfulDownloadTimeAsDate() {
		if (TextUtils.isEmpty(this.successfulDownloadTime)) return 0;
		return TimeUtil.parseTime(this.successfulDownloadTime);
	}

	/**
	 * Only the successful download time counts here, and a record without one is always expired.
	 * For example, a current record downloaded at 10:00 is fresh at 10:59 and expired at 11:01.
	 * Request ids other than current and forecast throw.
	 */
	public boolean isExpired() {
		long timeout;
		long gmt = TimeUtil.now();
		long timeOfDownload = getSuccessfulDownloadTimeAsDate();
		if (timeOfDownload == 0) return true;

		if ("current".equals(this.requestId)) {
			timeout = CURRENT_WEATHER_AGE_EXPIRED_MS;
		} else if ("forecast".equals(this.requestId)) {
			timeout = FORECAST_WEATHER_AGE_EXPIRED_MS;
		} else {
			throw new IllegalStateException("Unexpected requestId=" + this.requestId);
		}

		return gmt - timeOfDownload > timeout;
	}

	public boolean isSavePending() {
		return this.savePending;
	}

	/**
	 * compares time of next update with now
	 */
	public boolean isUpdated() {
		// A record without a successful download is never updated. Otherwise it stays updated up
		// to and including the next update time.
		long time = getNextUpdateTime();	
		if(time == 0) return false;
		long now = TimeUtil.now();
		return now <= time;
	}

	public boolean isWeatherLoaded() {
		return this.myIsWeatherLoaded;
	}

	/**
	 * The request id is checked before anything else. On an unexpected value the problem is
	 * reported to Crashlytics and reading stops, so the ids are already overwritten but every
	 * other field keeps its old value.
	 */
	public void readJson(JSONObject json) {
		this.locationId = JsonUtil.getString(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID);
		this.requestId = JsonUtil.getString(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID);
		this.internalProviderId = JsonUtil.getString(json, KEY_INTERNAL_PROVIDER_ID, DEFAULT_PROVIDER_ID);

		boolean ok = "current".equals(this.requestId) || "forecast".equals(this.requestId);
		ok = ok || "nowcasting".equals(this.requestId);
		Assert.check(ok, "Ouch!");
		if (!ok) {
			Crashlytics.setString(KEY_REQUEST_ID, this.requestId);
			Crashlytics.logException(new IllegalStateException("unexpected requestId"));
			return;
		}

		// The payload is parsed only when it is present, and its presence sets myIsWeatherLoaded.
		JSONObject weatherJson = (JSONObject)JsonUtil.get(json, KEY_WEATHER);
		this.myIsWeatherLoaded = weatherJson != null;
		if (this.myIsWeatherLoaded) {
			doReadWeatherJson(weatherJson);
		}
		this.successfulDownloadTime = JsonUtil.getString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, null);
		this.downloadTime = JsonUtil.getString(json, KEY_DOWNLOAD_TIME, null);
		this.expireAgeSec = JsonUtil.getInt(json, KEY_EXPIRE_AGE_SEC, 0);

		// When the JSON has no error entry, the current error is kept rather than cleared.
		JSONObject errorJson = (JSONObject)JsonUtil.get(json, KEY_ERROR);
		if (errorJson != null) {
			this.error = TaskErrorJson.fromJson(errorJson);
		}
		this.stationId = JsonUtil.getString(json, KEY_STATION_ID, null);
	}

	public void readWeatherJson(JSONObject json) {
		doReadWeatherJson(json);
	}

	protected abstract void doReadWeatherJson(JSONObject json);

	public void setDownloadTime(String s) {
		this.downloadTime = correctDownloadTime(s);
	}

	public void setError(TaskError error) {
		this.error = error;
	}

	public void setExpireAgeSec(int expireAgeSec) {
		this.expireAgeSec = expireAgeSec;
	}

	public void setInternalProviderId(String value) {
		Assert.checkNotNull(value, "providerId can NOT be null");
		this.internalProviderId = value;
	}

	public void setLocationId(String id) {
		Assert.checkNotNull(id, "locationId can NOT be null");
		this.locationId = id;
	}

	public void setRequestId(String value) {
		Assert.checkNotNull(value, "requestId can NOT be null");
		this.requestId = value;
	}

	public void setSavePending(boolean value) {
		this.savePending = value;
	}

	public void setStationId(String value) {
		this.stationId = value;
	}

	public void setSuccessfulDownloadTime(String s) {
		this.successfulDownloadTime = correctDownloadTime(s);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		writeJson(json);
		return json;
	}

	public abstract void writeWeatherJson(JSONObject json);

	/**
	 * The payload is written first and the metadata after it, so the metadata keys sit in the same
	 * object beside KEY_WEATHER.
	 */
	public void writeJson(JSONObject json) {
		if (isWeatherLoaded()) {
			JSONObject weatherJson = new JSONObject();
			writeWeatherJson(weatherJson);
			JsonUtil.put(json, KEY_WEATHER, weatherJson);		
		}
		writeMeta(json);
	}

	public void setDownloadTime(long downloadTime) {
		this.setDownloadTime(downloadTimeToString(downloadTime));
	}

	/**
	 * Unlike the String overload, this stores the formatted time without passing it through
	 * correctDownloadTime.
	 */
	public void setSuccessfulDownloadTime(long downloadTime) {
		this.successfulDownloadTime = downloadTimeToString(downloadTime);
	}

	/**
	 * Returns null for a null record and otherwise the record's own clone.
	 */
	public static WeatherCacheRecord clone(WeatherCacheRecord record) {
		if (record == null) return null;
		return (WeatherCacheRecord)record.clone();
	}
}
