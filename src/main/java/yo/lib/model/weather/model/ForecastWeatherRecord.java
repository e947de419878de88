/*
 * Holds a forecast or nowcast for one location as a chain of WeatherInterval objects parsed from
 * JSON, along with the provider, link, update time, page URL and finish time. readForecastJson and
 * readNowcastingJson both go through readWeatherJsonImpl, which takes intervals from a reusable
 * pool, links each interval to the next and sets each end from the following start.
 * writeWeatherJson produces the JSON shape that reading consumes, so a record can be stored and
 * read back. The interval pool and its tail index persist across reads.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import lib.core.Logger;
import lib.core.engine.Debug;

import core.lib.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class ForecastWeatherRecord extends WeatherCacheRecord {

	public List<WeatherInterval> intervals = new ArrayList<>();

	public String providerId;

	public WeatherLink link;
	private YoDate myUpdateTime;

	/**
	 * Time interval that includes all moments of weather.
	 */
	private TimeRange timeRange;

	/**
	 * URL of the forecast page
	 */
	public String url;
	private String finishDateString;
	/**
	 * Finish time parsed from the intervals' "finish" value
	 */
	public long finish;
	/**
	 * Index of the next pool entry that requestForecastInterval hands out; entries below it have
	 * already been handed out.
	 */
	public int myForecastPointCacheTail = 0;
	/**
	 * Pool of intervals that grows by one each time the tail reaches its end.
	 */
	public ArrayList<WeatherInterval> myForecastIntervalCache = new ArrayList<>();

	public ForecastWeatherRecord(String locationId, String requestId, String providerId) {
		super(locationId, requestId, providerId);
	}

	/**
	 * Writes one node per interval with its formatted start and weather. Only the last node also
	 * gets "finish", because every other end equals the next start and is rebuilt on reading.
	 */
	private void pointsToJson(JSONArray array) {
		int count = intervals.size();
		for (int i = 0; i < count; i++) {
			WeatherInterval interval = intervals.get(i);
			JSONObject node = new JSONObject();
			JsonUtil.put(node, "start", TimeUtil.formatTime(interval.getStart()));
			MomentWeather weather = interval.getWeather();
			weather.writeJson(node);
			if (i == count - 1) {
				JsonUtil.put(node, "finish", finishDateString);
			}
			array.put(node);
		}
	}

	/**
	 * Metadata comes from weatherJson, while intervals come from the "intervals" object of the
	 * second argument. Example: nodes starting at 10:00 and 11:00 with finish 12:00 give intervals
	 * 10:00–11:00 and 11:00–12:00 linked by next, a time range of 10:00–12:00, and the loaded flag
	 * set.
	 */
	private void readWeatherJsonImpl(JSONObject weatherJson, JSONObject forecastOrNowcastingJson) {
		if (weatherJson == null) {
			return;
		}
		if (weatherJson.has("url")) {
			url = JsonUtil.getString(weatherJson, "url");
		}
		providerId = JsonUtil.getString(JsonUtil.getObject(weatherJson, "provider"), "id");
		JSONObject linkPart = JsonUtil.getObject(weatherJson, "link");
		link = new WeatherLink();
		link.readJson(linkPart);
		myUpdateTime = new YoDate();
		myUpdateTime.reflectJson(JsonUtil.getObject(weatherJson, "updateTime"));
		// Missing intervals leave the interval list, time range and finish from any earlier read
		// in place, although provider, link and update time have already been replaced.
		JSONObject intervalsOwner = JsonUtil.getObject(forecastOrNowcastingJson, "intervals", false);
		JSONArray jsonIntervals = JsonUtil.getArray(intervalsOwner, "interval", false);
		if (jsonIntervals == null) {
			return;
		}

		WeatherInterval lastInterval = null;
		ArrayList<WeatherInterval> cachedIntervals = new ArrayList<>();
		JSONObject node = null;
		int count = jsonIntervals.length();
		boolean yahoo = true;
		for (int i = 0; i < count; i++) {
			try {
				node = (JSONObject) jsonIntervals.get(i);
			} catch (JSONException e) {
				Logger.error(e);
				break;
			}
			// Nodes marked "unknown" are skipped before any pool entry is taken.
			if (JsonUtil.getString(node, "unknown") != null) continue;
			WeatherInterval interval = requestForecastIntervalFromNode(node);
			interval.requestId = getRequestId();
			// An interval with an undefined start has already taken a pool entry but is dropped
			// from the chain.
			if (TimeUtil.isUndefined(interval.getStart())) {
				continue;
			}
			// Each kept interval closes the previous one: its start becomes the previous
			// interval's end, and it becomes that interval's next.
			if (lastInterval != null) {
				lastInterval.setEnd(interval.getStart());
				lastInterval.setNext(interval);
				if (yahoo) {
					yahoo = false;
				}
			}
			cachedIntervals.add(interval);
			lastInterval = interval;
		}

		if (Debug.enabled && yahoo) {
		}

		// No interval was kept: the array is empty, its first element can't be read, or every node
		// was skipped. Then intervals, timeRange and finish keep their previous values.
		if (lastInterval == null) {
			return;
		}
		// The last end comes from the "finish" of the node read most recently, even when that node
		// was skipped.
		lastInterval.setEnd(TimeUtil.parseTime(JsonUtil.getString(node, "finish")));

		WeatherInterval firstInterval = cachedIntervals.get(0);
		// The list is replaced before the zero check. A missing start or end therefore still
		// publishes the new intervals, but leaves timeRange, finish and the loaded flag unchanged.
		intervals = cachedIntervals;
		if (firstInterval.getStart() == 0 || lastInterval.getEnd() == 0) {
			Logger.warn("ForecastWeather.update(), start or end time is missing");
			return;
		}
		timeRange = new TimeRange(firstInterval.getStart(), lastInterval.getEnd());
		finishDateString = JsonUtil.getString(intervalsOwner, "finish");
		finish = TimeUtil.parseTime(finishDateString);
		myIsWeatherLoaded = true;
	}

	/**
	 * Hands out pool entries in order and clears the next link of a reused entry; past the end of
	 * the pool a new interval is created and appended. Example: with three pooled entries and tail
	 * at 3, the call adds a fourth and moves tail to 4.
	 */
	private WeatherInterval requestForecastInterval() {
		WeatherInterval interval;
		if (myForecastPointCacheTail < myForecastIntervalCache.size()) {
			interval = myForecastIntervalCache.get(myForecastPointCacheTail);
			interval.setNext(null);
		} else {
			interval = new WeatherInterval();
			myForecastIntervalCache.add(interval);
		}
		myForecastPointCacheTail++;
		return interval;
	}

	/**
	 * Returns a free WeatherInterval loaded from JSON node.
	 */
	private WeatherInterval requestForecastIntervalFromNode(JSONObject json) {
		WeatherInterval interval = requestForecastInterval();
		String s = JsonUtil.getString(json, "start");
		// A missing start throws, and by then the pool tail has already advanced.
		if (s == null) throw new RuntimeException("start missing, n...\n" + JsonUtil.toText(json));

		interval.setStart(TimeUtil.parseTime(s));
		interval.getWeather().readJson(json);

		JSONObject precipitationJson = JsonUtil.getObject(json, "sky/precipitation", false);

		if (precipitationJson != null) {
			Precipitation p = interval.getWeather().sky.precipitation;
			JSONObject amountNode = JsonUtil.getObject(precipitationJson, "amount");
			// A numeric amount sets the rate. Intensity is derived from the rate only when
			// readJson did not already supply one, and a NaN value changes neither.
			if (amountNode != null && JsonUtil.getString(amountNode, "value") != null) {
				float rate = JsonUtil.getFloat(amountNode, "value");
				if (!Float.isNaN(rate)) {
					if (p.intensity == null) {
						p.intensity = WeatherUtil.mapRainRateToIntensity(rate);
					}
					p.rate = rate;
				}
			}
		}
		// readJson has invalidated the weather, so this always revalidates the derived parts and
		// fires onChange.
		interval.getWeather().apply();
		return interval;
	}

	public String asString() {
		return String.format("location=%s, request=%s, provider=%s, hasWeather=%b", getLocationId(), getRequestId(), getInternalProviderId(), !intervals.isEmpty());
	}

	@Override
	protected WeatherCacheRecord createCopy() {
		// The copy gets new lists and a new time range, but shares the interval objects, pooled
		// intervals, link and update time with this record.
		ForecastWeatherRecord record = new ForecastWeatherRecord(getLocationId(), getRequestId(), getProviderId());
		record.intervals = new ArrayList<>(intervals);
		record.providerId = providerId;
		record.link = link;
		record.myUpdateTime = myUpdateTime;
		record.finish = finish;
		if (timeRange != null) {
			record.timeRange = new TimeRange(timeRange.start, timeRange.end);
		}
		record.myForecastPointCacheTail = myForecastPointCacheTail;
		record.myForecastIntervalCache = new ArrayList<WeatherInterval>(myForecastIntervalCache);
		record.finishDateString = finishDateString;
		record.url = url;
		return record;
	}

	@Override
	protected void doReadWeatherJson(JSONObject weatherJson) {
		readForecastJson(weatherJson);
	}

	/**
	 * myUpdateTime is set only by a read or a copy, so one of them must come first.
	 */
	public long getUpdateTime() {
		return myUpdateTime.value;
	}

	public void readForecastJson(JSONObject weatherOrForecastJson) {
		readWeatherJsonImpl(weatherOrForecastJson, weatherOrForecastJson);
	}

	/**
	 * Provider, link and update time come from weatherJson; intervals come from nowcastingJson, or
	 * from weatherJson when nowcastingJson is null.
	 */
	public void readNowcastingJson(JSONObject weatherJson, JSONObject nowcastingJson) {
		if (nowcastingJson == null) {
			nowcastingJson = weatherJson;
		}
		readWeatherJsonImpl(weatherJson, nowcastingJson);
	}

	public String toString() {
		return super.toString() + ": " + asString();
	}

	@Override
	public void writeWeatherJson(JSONObject json) {
		// Keys match what readWeatherJsonImpl reads: provider.id, link, updateTime, and intervals
		// holding finish and the interval array.
		JsonUtil.put(json, "provider", new YoValue(providerId, "id").toJson());
		JsonUtil.put(json, "link", link.toJson());
		JsonUtil.put(json, "updateTime", myUpdateTime.toJson());
		JsonUtil.put(json, "format", "intervals");
		JSONObject intervals = new JSONObject();
		JSONArray points = new JSONArray();
		pointsToJson(points);
		JsonUtil.put(intervals, "finish", finishDateString);
		JsonUtil.put(intervals, "interval", points);
		JsonUtil.put(json, "intervals", intervals);
		JsonUtil.put(json, "url", url);
	}

}
