package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Speed and gusts in m/s; the direction the wind blows from in degrees, or variable.
 */
public class Wind {
	public YoNumber speed = new YoNumber();
	public YoNumber gustsSpeed = new YoNumber();
	public Direction direction = new Direction();

	void reflectJson(JSONObject json) {
		Weather.readNumber(speed, json, "speed");
		Weather.readNumber(gustsSpeed, json, "gusts");
		Weather.readNumber(direction, json, "direction");
		direction.variable = "true".equals(JsonUtil.getAttribute(JsonUtil.getJson(json, "direction"), "variable"));
	}

	public static class Direction extends YoNumber {
		public boolean variable = false;
	}
}
