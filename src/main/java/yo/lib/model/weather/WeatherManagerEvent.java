package yo.lib.model.weather;

import rs.lib.event.Event;

/**
 * Tells that the cached weather of a location and request changed. The task is the load that
 * changed it, or null when the whole cache was read from disk.
 */
public class WeatherManagerEvent extends Event {
	private String myLocationId;
	private String myRequestId;
	private WeatherLoadTask myTask;

	public WeatherManagerEvent(String type, String locationId, String requestId, WeatherLoadTask task) {
		super(type);
		myLocationId = locationId;
		myRequestId = requestId;
		myTask = task;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public WeatherLoadTask getTask() {
		return myTask;
	}
}
