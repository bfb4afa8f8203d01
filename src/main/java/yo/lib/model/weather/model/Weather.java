package yo.lib.model.weather.model;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;

/**
 * The weather at one moment, read from a node of the server's JSON: numbers and texts are nodes
 * with a "value" attribute (or an "error" one), for example
 * {"updateTime":{"value":"2017-03-01T12:00:00Z"}, "temperature":{"value":"12.5"},
 * "sky":{"clouds":{"value":"fair"}, "precipitation":{"mode":"rain", ...}, "description":{"value":"Light rain"}},
 * "wind":{"speed":{"value":"3"}, "direction":{"value":"270"}, "gusts":{"value":"9"}}}.
 * A load that failed leaves an "error" node ({"id", "message"}) that becomes the weather's error.
 */
public class Weather {
	/**
	 * Current weather older than this is expired.
	 */
	private static final long CURRENT_EXPIRATION_MS = 3 * 60 * 60 * 1000;
	/**
	 * Forecast weather from a download older than this is expired.
	 */
	private static final long FORECAST_EXPIRATION_MS = 24 * 60 * 60 * 1000;

	public UpdateTime updateTime = new UpdateTime();
	public YoNumber temperature = new YoNumber();
	public YoNumber feelsLikeTemperature = new YoNumber();
	public Sky sky = new Sky();
	public Wind wind = new Wind();
	/**
	 * Set by apply(): whether there is any weather to show.
	 */
	public boolean have = false;
	private String myError;
	private String mySource = "current";

	/**
	 * Reads the node; a null node leaves the weather empty.
	 */
	public void reflectJson(JSONObject json) {
		JSONObject error = JsonUtil.getJson(json, "error");
		myError = error == null ? null : JsonUtil.getAttribute(error, "message", JsonUtil.getAttribute(error, "id", "error"));
		String time = JsonUtil.getAttribute(JsonUtil.getJson(json, "updateTime"), "value");
		// without an observation time the weather counts from its download
		if (time == null) time = JsonUtil.getAttribute(json, "downloadTime");
		updateTime.value = TimeUtil.parseIsoDateAndTime(time);
		readNumber(temperature, json, "temperature");
		readNumber(feelsLikeTemperature, json, "feelsLike");
		sky.reflectJson(JsonUtil.getJson(json, "sky"));
		wind.reflectJson(JsonUtil.getJson(json, "wind"));
	}

	static void readNumber(YoNumber number, JSONObject parent, String name) {
		JSONObject node = JsonUtil.getJson(parent, name);
		number.setValue(JsonUtil.getFloat(node, "value"));
		number.error = JsonUtil.getAttribute(node, "error");
	}

	static void readString(YoString string, JSONObject parent, String name) {
		JSONObject node = JsonUtil.getJson(parent, name);
		string.setValue(JsonUtil.getAttribute(node, "value"));
		string.error = JsonUtil.getAttribute(node, "error");
	}

	/**
	 * Call after the values change.
	 */
	public void apply() {
		have = temperature.isProvided() || sky.clouds.isProvided() || sky.precipitation.have() || wind.speed.isProvided();
	}

	/**
	 * The message of the last failed load, null when it succeeded.
	 */
	public String getError() {
		return myError;
	}

	/**
	 * "current" or "forecast".
	 */
	public String getSource() {
		return mySource;
	}

	public void setSource(String source) {
		mySource = source;
	}

	public boolean isExpired() {
		if (!have || updateTime.value == null) return false;
		long age = TimeUtil.createGmt().getTime() - updateTime.value.getTime();
		return age > ("forecast".equals(mySource) ? FORECAST_EXPIRATION_MS : CURRENT_EXPIRATION_MS);
	}

	@Override
	public String toString() {
		return "source=" + mySource + ", have=" + have + ", error=" + myError + ", updateTime=" + updateTime.value
			+ ", temperature=" + temperature.value + ", clouds=" + sky.clouds.value + ", precipitation=" + sky.precipitation.mode
			+ ", wind=" + wind.speed.value;
	}

	public static class UpdateTime {
		/**
		 * GMT; null when unknown.
		 */
		public Date value;
	}
}
