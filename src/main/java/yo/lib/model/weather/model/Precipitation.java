package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * {"mode":"rain", "intensity":"light", "probability":"0.4"}: mode is "no" (or missing) without
 * precipitation, else "rain", "snow" or another kind; intensity is "unknown", "light", "regular" or
 * "heavy"; probability is a fraction, NaN when not given.
 */
public class Precipitation {
	public String mode;
	public String intensity;
	public float probability = Float.NaN;
	public String error;

	void reflectJson(JSONObject json) {
		mode = JsonUtil.getAttribute(json, "mode");
		intensity = JsonUtil.getAttribute(json, "intensity");
		probability = JsonUtil.getFloat(json, "probability");
		error = JsonUtil.getAttribute(json, "error");
	}

	/**
	 * Whether there is precipitation.
	 */
	public boolean have() {
		return error == null && mode != null && !"no".equals(mode);
	}
}
