/*
 * Keeps the source, availability, expiry, update time and error of a weather state; MomentWeather
 * reports itself as substituted when source is non-null.
 */
package yo.lib.model.weather.model;

import lib.core.TaskError;

public class MomentWeatherOriginal {
	public String source = null;
	public boolean have = false;
	public boolean expired = false;
	public long updateTime = 0;
	public TaskError error;

	public void clear() {
		source = null;
		have = false;
		expired = false;
		updateTime = 0;
		error = null;
	}
	
	public Object clone() {
		MomentWeatherOriginal w = new MomentWeatherOriginal();
		
		w.source = source;
		w.have = have;
		w.expired = expired;
		w.updateTime = updateTime;
		w.error = error;
		
		return w;
	}
}
