/*
 * Holds the weather at one moment: temperature, sky, wind, water, humidity, pressure, visibility,
 * UV index, update time, and provider and station ids, along with availability, expiry, source and
 * load-error state. Dew point and feels-like temperature are built on the same temperature,
 * humidity and wind objects, and visibility is built on sky, so they derive from those parts.
 * Mutators mark the state invalid; apply then revalidates the derived parts and fires onChange
 * once. readJson and writeJson translate to and from a JSON object with matching keys.
 */
package yo.lib.model.weather.model;

import java.util.Iterator;

import lib.core.TaskError;
import ui.event.Signal;
import core.lib.json.JsonUtil;
import core.lib.util.text.Stringifier;

import org.json.JSONObject;

import yo.lib.model.weather.model.part.DewPoint;
import yo.lib.model.weather.model.part.FeelsLikeTemperature;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.Water;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoInt;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoValue;

public final class MomentWeather {
	public static float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 0.5f;
	public static float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 0.5f;

	public WeatherLink link;
	public boolean have = false;
	public MomentWeatherOriginal originalWeather = new MomentWeatherOriginal();
	/**
	 * Starts true, so apply on a fresh object returns without dispatching; readJson, clear and the
	 * setters reset it.
	 */
	private boolean myIsValid = true;
	public YoNumber temperature = new YoNumber();
	public WeatherSky sky = new WeatherSky();
	public Wind wind = new Wind();
	public Water water = new Water();
	public YoNumber humidity = new YoNumber();
	public Pressure pressure = new Pressure();
	/**
	 * Constructed from the part objects above, which field order creates first.
	 */
	public DewPoint dewPoint = new DewPoint(temperature, humidity);
	public FeelsLikeTemperature feelsLikeTemperature = new FeelsLikeTemperature(temperature, humidity, wind);
	public SmartVisibility visibility = new SmartVisibility(sky);
	public YoInt ultraVioletIndex = new YoInt();

	/**
	 * Weather provider internal id.
	 */
	public String providerId = null;

	/**
	 * Weather provider's weather station id.
	 */
	public String stationId = null;
	private boolean myExpired = false;
	private boolean myLimited = false;
	private String mySource;
	public YoDate updateTime = new YoDate();

	/**
	 * Load error
	 */
	private TaskError myError;
	/**
	 * Dispatched by apply() after revalidation
	 */
	public Signal onChange = new Signal();

	
	/**
	 * Recomputes the three derived parts from their current inputs and marks the state valid.
	 */
	private void validate () {
		myIsValid = true;
		feelsLikeTemperature.validate();
		visibility.validate();
		dewPoint.validate();
	}
	
	/**
	 * Example: setSource followed by apply revalidates and dispatches once; a second apply with no
	 * change in between returns at once.
	 */
	public void apply() {
		if (myIsValid) {
			return;
		}
		validate();
		onChange.dispatch(null);
	}
	
	/**
	 * Resets every read part, the source, the update time and the availability, and marks the
	 * state invalid for the next apply. Ids, link, error, expiry and the limited flag are left as
	 * they are.
	 */
	public void clear() {
		invalidate();
		temperature.clear();
		feelsLikeTemperature.clear();
		sky.clear();
		wind.clear();
		water.clear();
		humidity.clear();
		pressure.clear();
		visibility.raw.clear();
		ultraVioletIndex.clear();
		mySource = null;
		updateTime.clear();
		have = false;
		originalWeather.clear();
	}

	/**
	 * The copy shares every part object and the link with this one, so a change made to a part
	 * through either is seen by both; only originalWeather gets its own copy.
	 */
	public Object clone() {
		MomentWeather w = new MomentWeather ();
		w.temperature = temperature;
		w.feelsLikeTemperature = feelsLikeTemperature;
		w.sky = sky;
		w.wind = wind;
		w.water = water;
		w.humidity = humidity;
		w.pressure = pressure;
		w.dewPoint = dewPoint;
		w.visibility = visibility;
		w.ultraVioletIndex = ultraVioletIndex;
		w.mySource = mySource;
		w.updateTime = updateTime;
		w.myError = myError;
		w.providerId = providerId;
		w.stationId = stationId;
		w.link = link;
		
		w.have = have;
		w.myExpired = myExpired;
		w.myLimited = myLimited;
		w.myIsValid = myIsValid;
		w.originalWeather = (MomentWeatherOriginal)originalWeather.clone();
		
		return w;
	}
	
	public void dispose () {
		
	}

	public TaskError getError() {
		return myError;
	}

	public boolean getLimited() {
		return myLimited;
	}
	
	public String getSource() {
		return mySource;
	}

	public void invalidate() {
		myIsValid = false;
	}

	public boolean isExpired() {
		return myExpired;
	}
	
	public boolean isSubstituted() {
		return originalWeather.source != null;
	}
	
	/**
	 * Always invalidates, so the next apply revalidates. Null JSON clears the weather; otherwise
	 * each part reads its own key, and link, source, expiry and the limited flag are not touched.
	 */
	public void readJson(JSONObject json) {
		invalidate();

		if(json == null) {
			clear();

			return;
		}

		temperature.reflectJson(JsonUtil.getObject(json, "temperature"));
		feelsLikeTemperature.getCustomValue().reflectJson(JsonUtil.getObject(json, "feelsLike"));
		sky.reflectJson(JsonUtil.getObject(json, "sky"));
		wind.reflectJson(JsonUtil.getObject(json, "wind"));
		water.reflectJson(JsonUtil.getObject(json, "water"));
		humidity.reflectJson(JsonUtil.getObject(json, "humidity"));
		pressure.reflectJson(JsonUtil.getObject(json, "pressure"));
		visibility.raw.reflectJson(JsonUtil.getObject(json, "visibility"));
		ultraVioletIndex.reflectJson(JsonUtil.getObject(json, "ultraVioletIndex"));
		updateTime.reflectJson(JsonUtil.getObject(json, "updateTime"));
		providerId = JsonUtil.getString(JsonUtil.getObject(json, "provider"), "id");
		stationId = JsonUtil.getString(JsonUtil.getObject(json, "station"), "id");
		Boolean bool = JsonUtil.getBooleanFlag(json);
		have = bool == null ? false : bool;

		// An "error" key forces have to false unless the object holds at least one other key.
		// Example: an object with only "error" gives false, while "error" plus "temperature" gives
		// true; either way the error id and message become myError.
		if(json.has("error")) {
			have = false;
			int i = 0;
			Iterator<String> it = json.keys();
			while(it.hasNext()) {
				it.next();
				i++;

				if(i > 1) {
					have = true;

					break;
				}
			}
			JSONObject error = JsonUtil.getObject(json, "error");
			String code = JsonUtil.getString(error, "id");
			String message = JsonUtil.getString(error, "message");
			myError = new TaskError(code, message);
		} else {
			myError = null;
		}
	}

	/**
	 * Passes each part of content to this object's own part objects instead of taking its
	 * references, so the derived parts stay bound to these inputs. Provider id, link, expiry, the
	 * limited flag and originalWeather are not copied, and the error is copied into a new
	 * TaskError.
	 */
	public void setContent(MomentWeather content) {
		invalidate();
		temperature.setNumber(content.temperature);
		feelsLikeTemperature.setContent(content.feelsLikeTemperature);
		sky.setContent(content.sky);
		wind.setContent(content.wind);
		water.setContent(content.water);
		humidity.setNumber(content.humidity);
		pressure.setContent(content.pressure);
		// Visibility is cleared, given the raw value and revalidated here rather than waiting for
		// apply.
		visibility.clear();
		visibility.raw.setNumber(content.visibility.raw);
		visibility.validate();
		ultraVioletIndex.setNumber(content.ultraVioletIndex);
		mySource = content.getSource();
		stationId = content.stationId;
		updateTime.setDate(content.updateTime);
		have = content.have;
		myError = content.myError == null ? null : new TaskError(content.myError);
	}

	public void setError(TaskError value) {
		myError = new TaskError(value);
		invalidate();
	}

	public void setExpired(boolean value) {
		myExpired = value;
		invalidate();
	}

	public void setLimited(boolean value) {
		myLimited = value;
		invalidate();
	}

	public void setSource(String value) {
		mySource = value;
		invalidate();
	}

	/**
	 * Lists only the provided parts, one per line. It starts with "no weather" when have is false
	 * and ends with a blank line.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (!have) {
			builder.append("no weather");
			builder.append("\n");
		}

		if (this.temperature.isProvided()) {
			builder.append("temperature: " + Math.round(temperature.getValue()));
			builder.append("\n");
		}

		if (this.feelsLikeTemperature.isProvided()) {
			builder.append("feels like: " + Math.round(feelsLikeTemperature.getValue()));
			builder.append("\n");
		}
		
		YoDataEntity obj;
		obj = sky;
		if (obj.isProvided()) {
			builder.append("sky:\n" + Stringifier.instance.format("" + obj));
			builder.append("\n");
		}

		obj = wind;
		if (obj.isProvided()) {
			builder.append("wind:\n" + Stringifier.instance.format("" + obj));
			builder.append("\n");
		}

		obj = water;
		if (obj.isProvided()) {
			builder.append("water: " + obj);
			builder.append("\n");
		}

		obj = humidity;
		if (obj.isProvided()) {
			builder.append("humidity: " + obj);
			builder.append("\n");
		}

		obj = pressure;
		if (obj.isProvided()) {
			builder.append("pressure: " + obj);
			builder.append("\n");
		}

		obj = dewPoint;
		if (obj.isProvided()) {
			builder.append("dew point: " + obj);
			builder.append("\n");
		}

		obj = visibility.raw;
		if (obj.isProvided()) {
			builder.append("visibility: " + obj);
			builder.append("\n");
		}

		obj = ultraVioletIndex;
		if (obj.isProvided()) {
			builder.append("uv:" + obj);
			builder.append("\n");
		}

		if (myError != null) {
			builder.append("error: " + myError);
			builder.append("\n");
		}

		if(mySource != null) {
			builder.append("source: " + mySource);
			builder.append("\n");
		}

		obj = updateTime;
		if (obj.isProvided()) {
			builder.append("update time:" + obj);
			builder.append("\n");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * feelsLike writes only the custom value, matching readJson. Error, source and expiry are not
	 * written.
	 */
	public void writeJson(JSONObject o) {
		if(link != null) {
			JsonUtil.put(o, "link", link.toJson());
		}

		if(sky != null) {
			JsonUtil.put(o, "sky", sky.toJson());
		}
		
		JsonUtil.put(o, "temperature", temperature.toJson());
		JsonUtil.put(o, "feelsLike", feelsLikeTemperature.getCustomValue().toJson());
		JsonUtil.put(o, "wind", wind.toJson());
		JsonUtil.put(o, "water", water.toJson());
		JsonUtil.put(o, "humidity", humidity.toJson());
		JsonUtil.put(o, "pressure", pressure.toJson());
		JsonUtil.put(o, "visibility", visibility.raw.toJson());
		JsonUtil.put(o, "ultraVioletIndex", ultraVioletIndex.toJson());
		JsonUtil.put(o, "updateTime", updateTime.toJson());
		JsonUtil.put(o, "provider", new YoValue(providerId, "id").toJson());
		JsonUtil.put(o, "station", new YoValue(stationId, "id").toJson());
	}

}
