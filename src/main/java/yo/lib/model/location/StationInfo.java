package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather station, as the weather server names it in its "station" node: an id with its kind
 * as prefix ("icao:EGLL" for an airport, "pws:IPRAGUE12" for a personal weather station) and a
 * name.
 */
public class StationInfo {
	private static final String PWS_PREFIX = "pws:";

	private String myId;
	private String myName;

	private StationInfo(String id, String name) {
		myId = id;
		myName = name;
	}

	/**
	 * Null for a missing node or a node without an id.
	 */
	public static StationInfo fromJson(JSONObject json) {
		if (json == null) return null;
		String id = JsonUtil.getAttribute(json, "id");
		if (id == null) return null;
		return new StationInfo(id, JsonUtil.getAttribute(json, "name"));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.setAttribute(json, "id", myId);
		JsonUtil.setAttribute(json, "name", myName);
	}

	public String getId() {
		return myId;
	}

	/**
	 * The id without its kind, "EGLL" for "icao:EGLL".
	 */
	public String getCleanId() {
		int i = myId.indexOf(':');
		return i == -1 ? myId : myId.substring(i + 1);
	}

	public String getName() {
		return myName;
	}

	public boolean isPws() {
		return myId.startsWith(PWS_PREFIX);
	}
}
