package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;
import rs.lib.xml.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * What the location server tells of a place, from the attributes of its "l" node: id, name, path
 * (GeoNames ids from the country down to the place, "6252001/5128638/5128581"), latitude,
 * longitude, e_time_zone (the offset in effect, "-5:00"), season_map, icao (nearest airport) and
 * e_digest (changes whenever any of these does). The weather server adds the providers that
 * answered and the station it used. Stored as JSON under the same names.
 */
public class ServerLocationInfo {
	private String myId;
	private String myName;
	private String myPath;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myTimeZoneString;
	private float myTimeZone = Float.NaN;
	private String mySeasonMapString;
	private SeasonMap mySeasonMap;
	private String myIcao;
	private String myDigest;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	/**
	 * Set when a provider, the station or the icao changed; cleared by apply().
	 */
	private boolean myIsInvalid = false;

	/**
	 * An empty info for a null node, to be filled by readJson().
	 */
	public ServerLocationInfo(Element l) {
		if (l != null) readServerNode(l);
	}

	/**
	 * Takes the place's details from the node; providers and station stay as they are.
	 */
	public synchronized void readServerNode(Element l) {
		myId = LocationUtil.normalizeId(XmlUtil.getAttribute(l, "id"));
		myName = XmlUtil.getAttribute(l, "name");
		myPath = XmlUtil.getAttribute(l, "path");
		myLatitude = parseDouble(XmlUtil.getAttribute(l, "latitude"));
		myLongitude = parseDouble(XmlUtil.getAttribute(l, "longitude"));
		setTimeZoneString(XmlUtil.getAttribute(l, "e_time_zone"));
		setSeasonMapString(XmlUtil.getAttribute(l, "season_map"));
		String icao = XmlUtil.getAttribute(l, "icao");
		if (icao == null) icao = XmlUtil.getAttribute(l, "icao_id");
		myIcao = icao;
		myDigest = XmlUtil.getAttribute(l, "e_digest");
	}

	/**
	 * False when the node has no id.
	 */
	public synchronized boolean readJson(JSONObject json) {
		myId = LocationUtil.normalizeId(JsonUtil.getAttribute(json, "id"));
		if (myId == null) return false;
		myName = JsonUtil.getAttribute(json, "name");
		myPath = JsonUtil.getAttribute(json, "path");
		myLatitude = parseDouble(JsonUtil.getAttribute(json, "latitude"));
		myLongitude = parseDouble(JsonUtil.getAttribute(json, "longitude"));
		setTimeZoneString(JsonUtil.getAttribute(json, "e_time_zone"));
		setSeasonMapString(JsonUtil.getAttribute(json, "season_map"));
		myIcao = JsonUtil.getAttribute(json, "icao", JsonUtil.getAttribute(json, "icao_id"));
		myDigest = JsonUtil.getAttribute(json, "e_digest");
		myCurrentProviderId = JsonUtil.getAttribute(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getAttribute(json, "forecastProviderId");
		myStationInfo = StationInfo.fromJson(JsonUtil.getJson(json, "station"));
		return true;
	}

	public synchronized void writeJson(JSONObject json) throws JSONException {
		JsonUtil.setAttribute(json, "id", myId);
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "path", myPath);
		if (!Double.isNaN(myLatitude)) JsonUtil.setAttribute(json, "latitude", Double.toString(myLatitude));
		if (!Double.isNaN(myLongitude)) JsonUtil.setAttribute(json, "longitude", Double.toString(myLongitude));
		JsonUtil.setAttribute(json, "e_time_zone", myTimeZoneString);
		JsonUtil.setAttribute(json, "season_map", mySeasonMapString);
		JsonUtil.setAttribute(json, "icao", myIcao);
		JsonUtil.setAttribute(json, "e_digest", myDigest);
		JsonUtil.setAttribute(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.setAttribute(json, "forecastProviderId", myForecastProviderId);
		if (myStationInfo != null) {
			JSONObject station = new JSONObject();
			myStationInfo.writeJson(station);
			json.put("station", station);
		}
	}

	private void setTimeZoneString(String value) {
		myTimeZoneString = value;
		myTimeZone = parseTimeZone(value);
	}

	private void setSeasonMapString(String value) {
		mySeasonMapString = value;
		mySeasonMap = value == null ? null : new SeasonMap(value);
	}

	/**
	 * "-3:30" gives -3.5 hours, "5:45" gives 5.75; NaN for a missing or broken value.
	 */
	private static float parseTimeZone(String s) {
		if (s == null) return Float.NaN;
		s = s.trim();
		boolean negative = s.startsWith("-");
		if (negative || s.startsWith("+")) s = s.substring(1);
		try {
			int colon = s.indexOf(':');
			float hours;
			if (colon == -1) hours = Float.parseFloat(s);
			else hours = Integer.parseInt(s.substring(0, colon)) + Integer.parseInt(s.substring(colon + 1)) / 60f;
			return negative ? -hours : hours;
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	private static double parseDouble(String s) {
		if (s == null) return Double.NaN;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public synchronized String getId() {
		return myId;
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	/**
	 * The GeoNames id of the country, the first step of the path.
	 */
	public synchronized String getCountryId() {
		if (myPath == null) return null;
		int i = myPath.indexOf('/');
		return i == -1 ? myPath : myPath.substring(0, i);
	}

	/**
	 * Hours from GMT in effect at the place, NaN when unknown.
	 */
	public synchronized float getTimeZone() {
		return myTimeZone;
	}

	public synchronized SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public synchronized String getDigest() {
		return myDigest;
	}

	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized void setIcao(String value) {
		if (RsUtil.equal(myIcao, value)) return;
		myIcao = value;
		myIsInvalid = true;
	}

	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setCurrentProviderId(String value) {
		if (RsUtil.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public synchronized void setForecastProviderId(String value) {
		if (RsUtil.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	public synchronized StationInfo getStationInfo() {
		return myStationInfo;
	}

	public synchronized void setStationInfo(StationInfo value) {
		String oldId = myStationInfo == null ? null : myStationInfo.getId();
		String newId = value == null ? null : value.getId();
		myStationInfo = value;
		if (!RsUtil.equal(oldId, newId)) myIsInvalid = true;
	}

	public synchronized boolean isInvalid() {
		return myIsInvalid;
	}

	/**
	 * Marks the changes as taken; the owning LocationInfo reports them.
	 */
	public synchronized void apply() {
		myIsInvalid = false;
	}
}
