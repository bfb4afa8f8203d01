package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

/**
 * What to load for one location: its "current" weather or its "forecast", from which provider and
 * station, with extra server parameters (icao, no_cache).
 */
public class WeatherRequest {
	public String locationId;
	public String requestId;
	public Map<String, String> params = new HashMap<>();
	/**
	 * Null leaves the choice of the provider to the server.
	 */
	public String providerId;
	public String stationId;
	private boolean myIsForceUpdate = false;
	private boolean myIsIgnoreLocalCache = false;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}

	/**
	 * Marks a load that the user asked for; it is sent to the server even when the cache is fresh.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean getForceUpdate() {
		return myIsForceUpdate;
	}

	/**
	 * A load of a request that ignores the local cache always goes to the server.
	 */
	public void setIgnoreLocalCache(boolean value) {
		myIsIgnoreLocalCache = value;
	}

	public boolean isIgnoreLocalCache() {
		return myIsIgnoreLocalCache;
	}

	@Override
	public String toString() {
		return "locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId
			+ ", stationId=" + stationId + ", params=" + params + ", force=" + myIsForceUpdate;
	}
}
