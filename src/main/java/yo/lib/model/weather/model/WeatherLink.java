package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page about the weather: {"url":"...", "$t":"text of the link"}.
 */
public class WeatherLink {
	public String url;
	public String text;

	public void readJson(JSONObject json) {
		url = JsonUtil.getAttribute(json, "url");
		text = JsonUtil.getAttribute(json, "$t");
	}
}
