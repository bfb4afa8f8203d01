package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoString;

/**
 * Clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast"), precipitation and the
 * server's text describing the sky.
 */
public class Sky {
	public YoString clouds = new YoString();
	public YoString description = new YoString();
	public Precipitation precipitation = new Precipitation();

	void reflectJson(JSONObject json) {
		Weather.readString(clouds, json, "clouds");
		Weather.readString(description, json, "description");
		precipitation.reflectJson(JsonUtil.getJson(json, "precipitation"));
	}

	public boolean isOvercast() {
		return "overcast".equals(clouds.getValue());
	}
}
