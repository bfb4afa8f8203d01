package yo.lib.model.location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.astro.EarthPosition;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * A place the program knows: what the location server tells of it (ServerLocationInfo) and what
 * the user chose for it (a name of their own, a landscape, a weather station). Setters collect
 * changes into one delta; apply() dispatches it on onChange, on the calling thread.
 * Stored as JSON: {"landscape", "name", "autoDetected", "station": {...}, "server": {...}}.
 */
public class LocationInfo {
	public Signal onChange = new Signal();
	private ServerLocationInfo myServerInfo;
	private String myName;
	private String myLandscape;
	private StationInfo myStationInfo;
	private boolean myIsAutoDetected = false;
	private LocationInfoDelta myDelta;

	/**
	 * A null server info is filled by readJson().
	 */
	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
	}

	public synchronized String getId() {
		return myServerInfo == null ? null : myServerInfo.getId();
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * The user's own name when set, the server's otherwise.
	 */
	public synchronized String getName() {
		if (myName != null) return myName;
		return myServerInfo == null ? null : myServerInfo.getName();
	}

	/**
	 * Null returns to the server's name.
	 */
	public synchronized void setName(String value) {
		if (RsUtil.equal(myName, value)) return;
		myName = value;
		requestDelta().all = true;
	}

	/**
	 * The landscape chosen for the place, null for the default one.
	 */
	public synchronized String getLandscape() {
		return myLandscape;
	}

	public synchronized void setLandscape(String value) {
		if (RsUtil.equal(myLandscape, value)) return;
		myLandscape = value;
		requestDelta().all = true;
	}

	/**
	 * The weather station the user picked for the place, null when the server picks it.
	 */
	public synchronized StationInfo getStationInfo() {
		return myStationInfo;
	}

	public synchronized String getIcao() {
		return myServerInfo.getIcao();
	}

	public synchronized String getCountryId() {
		return myServerInfo.getCountryId();
	}

	public synchronized EarthPosition getEarthPosition() {
		return new EarthPosition(myServerInfo.getLatitude(), myServerInfo.getLongitude());
	}

	/**
	 * Hours from GMT in effect at the place.
	 */
	public synchronized float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public synchronized String getCurrentProviderId() {
		return myServerInfo.getCurrentProviderId();
	}

	public synchronized String getForecastProviderId() {
		return myServerInfo.getForecastProviderId();
	}

	/**
	 * The season at the place today, from the server's season map; null without a map.
	 */
	public synchronized String getSeasonId() {
		return getSeasonId(TimeUtil.createLocalTime(myServerInfo.getTimeZone()));
	}

	/**
	 * The season at the place on the local date; null without a map.
	 */
	public synchronized String getSeasonId(Date localDate) {
		SeasonMap map = myServerInfo.getSeasonMap();
		return map == null ? null : map.getSeasonId(localDate);
	}

	/**
	 * Complete when the server gave the id, name, coordinates and time zone, all that a Location
	 * needs to show the place.
	 */
	public synchronized boolean isComplete() {
		ServerLocationInfo si = myServerInfo;
		return si != null && si.getId() != null && si.getName() != null && !Double.isNaN(si.getLatitude())
			&& !Double.isNaN(si.getLongitude()) && !Float.isNaN(si.getTimeZone());
	}

	public synchronized void setIsAutoDetected(boolean value) {
		if (myIsAutoDetected == value) return;
		myIsAutoDetected = value;
		requestDelta().all = true;
	}

	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Changes pending in the server info count as a "server" change. The delta is taken under the
	 * lock and dispatched outside it.
	 */
	public void apply() {
		DeltaEvent e;
		synchronized (this) {
			if (myServerInfo != null && myServerInfo.isInvalid()) {
				myServerInfo.apply();
				requestDelta().server = true;
			}
			if (myDelta == null) return;
			e = new DeltaEvent("change", myDelta);
			myDelta = null;
		}
		onChange.dispatch(e);
	}

	/**
	 * False, leaving the info as it was, when the node has no server part with an id.
	 */
	public synchronized boolean readJson(JSONObject json) {
		JSONObject serverJson = JsonUtil.getJson(json, "server");
		if (serverJson == null) {
			D.severe("LocationInfo.readJson(), server node missing");
			return false;
		}
		ServerLocationInfo serverInfo = new ServerLocationInfo(null);
		if (!serverInfo.readJson(serverJson)) {
			D.severe("LocationInfo.readJson(), server id missing");
			return false;
		}
		myServerInfo = serverInfo;
		myName = JsonUtil.getAttribute(json, "name");
		myLandscape = JsonUtil.getAttribute(json, "landscape");
		myIsAutoDetected = JsonUtil.getBoolean(json, "autoDetected", false);
		myStationInfo = StationInfo.fromJson(JsonUtil.getJson(json, "station"));
		requestDelta().all = true;
		return true;
	}

	public synchronized void writeJson(JSONObject json) throws JSONException {
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "landscape", myLandscape);
		if (myIsAutoDetected) JsonUtil.setAttribute(json, "autoDetected", true);
		if (myStationInfo != null) {
			JSONObject station = new JSONObject();
			myStationInfo.writeJson(station);
			json.put("station", station);
		}
		JSONObject serverJson = new JSONObject();
		myServerInfo.writeJson(serverJson);
		json.put("server", serverJson);
	}
}
