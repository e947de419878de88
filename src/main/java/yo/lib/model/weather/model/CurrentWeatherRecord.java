/*
 * Holds the current weather of one location as a single MomentWeather inside a cache record, and
 * reads and writes it as JSON through that object. Copies get a cloned MomentWeather, and the
 * record counts as loaded once non-null JSON has been read.
 */
package yo.lib.model.weather.model;

import com.crashlytics.android.Crashlytics;

import core.lib.json.JsonUtil;

import org.json.JSONObject;

import yo.lib.model.weather.cache.WeatherCacheRecord;

public class CurrentWeatherRecord extends WeatherCacheRecord {

	public MomentWeather weather = new MomentWeather();

	public CurrentWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
	}

	public String asString() {
		return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), weather.have);
	}

	@Override
	protected WeatherCacheRecord createCopy() {
		CurrentWeatherRecord record = new CurrentWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		record.weather = (MomentWeather) weather.clone();
		return record;
	}

	@Override
	protected void doReadWeatherJson(JSONObject weatherJson) {
		// Null JSON leaves the weather and the loaded flag as they were.
		if (weatherJson == null) return;
		// A payload that carries "intervals" is shaped like a forecast. It is reported as a
		// non-fatal exception with the request id and the JSON text, and is then read anyway.
		if (JsonUtil.getObject(weatherJson, "intervals") != null) {
			Crashlytics.setString("requestId", getRequestId());
			Crashlytics.setString("jsonWeather", JsonUtil.toText(weatherJson));
			Crashlytics.logException(new IllegalStateException("Current weather includes intervals"));
		}
		weather.readJson(weatherJson);
		myIsWeatherLoaded = true;
	}

	public long getUpdateTime() {
		return weather.updateTime.value;
	}

	public String toString() {
		return super.toString() + ": " + asString();
	}

	@Override
	public void writeWeatherJson(JSONObject json) {
		weather.writeJson(json);
	}

}
