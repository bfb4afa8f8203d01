package yo.lib.debug;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

/**
 * Moves canned weather (the JSON that MetarCurrentWeather and ForecastWeather read from
 * setDebugJson) to the present, so it shows as live weather in screenshots and videos.
 */
public class DebugWeatherUtil {
	private static final long HOUR_MS = 60 * 60 * 1000L;

	/**
	 * The current weather was observed at gmt.
	 */
	public static void adjustCurrentDomStartTime(JSONObject json, Date gmt) {
		JsonUtil.setAttribute(JsonUtil.getJson(json, "updateTime", true), "value", TimeUtil.formatIsoDateAndTime(gmt));
		if (json.has("downloadTime")) JsonUtil.setAttribute(json, "downloadTime", TimeUtil.formatIsoDateAndTime(gmt));
	}

	/**
	 * Moves the forecast by whole days so that its first interval falls on today's local date at
	 * a place of the time zone (hours); the hours of the day stay as they were.
	 */
	public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
		JSONArray intervals = JsonUtil.getArray(JsonUtil.getJson(json, "intervals"), "interval");
		if (intervals == null || intervals.length() == 0) return;
		Date firstStart = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(intervals.optJSONObject(0), "start"));
		if (firstStart == null) return;
		long localOffset = (long) (timeZone * HOUR_MS);
		long firstDayMs = TimeUtil.getDateMs(new Date(firstStart.getTime() + localOffset));
		long todayMs = TimeUtil.getDateMs(TimeUtil.createLocalTime(timeZone));
		long shift = todayMs - firstDayMs;

		int n = intervals.length();
		for (int i = 0; i < n; i++) {
			JSONObject interval = intervals.optJSONObject(i);
			shiftTime(interval, "start", shift);
			shiftTime(interval, "end", shift);
		}
		shiftTime(json, "downloadTime", shift);
	}

	private static void shiftTime(JSONObject json, String attribute, long shift) {
		Date time = TimeUtil.parseIsoDateAndTime(JsonUtil.getAttribute(json, attribute));
		if (time == null) return;
		JsonUtil.setAttribute(json, attribute, TimeUtil.formatIsoDateAndTime(new Date(time.getTime() + shift)));
	}
}
