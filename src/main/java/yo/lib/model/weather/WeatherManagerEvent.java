/*
 * Carries a weather manager notification whose type is one of the two string constants,
 * "weatherReceived" or "providerChange", together with location and request ids. When a load task
 * is attached, both getters read the ids from that task's request, and the separately set ids are
 * ignored.
 */
package yo.lib.model.weather;

import engine.core.system.event.Event;

/**
 * Used to notify consumers about weather manager events
 */
public class WeatherManagerEvent extends Event {
	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";
	private WeatherLoadTask myTask;
    private String myLocationId;
    private String myRequestId;
	
	public WeatherManagerEvent(String type) {
		super(type);
	}

    public String getLocationId() {
        return myTask !=null ? myTask.getRequest().getLocationId() :  myLocationId;
    }

    public String getRequestId() {
        return myTask !=null ? myTask.getRequest().getRequestId() :  myRequestId;
    }

    public void setLocationId(String locationId) {
        myLocationId = locationId;
    }

    public void setRequestId(String requestId) {
        myRequestId = requestId;
    }

    public void setTask(WeatherLoadTask task) {
		myTask = task;
	}

}
