package yo.lib.model.weather;

import java.util.Date;
import java.util.TimeZone;

import rs.lib.RsSystemContext;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.lib.model.weather.model.Weather;

/**
 * Texts made from weather values for the screen.
 */
public class WeatherUtil {
	private static final String[] SHORT_DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	private static final String[] LONG_DIRECTIONS = {"North", "North-northeast", "Northeast", "East-northeast", "East", "East-southeast", "Southeast", "South-southeast",
		"South", "South-southwest", "Southwest", "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"};

	/**
	 * "Updated 14:05" in the device's clock; the short weekday is put before the time when the
	 * update was on another day, "Updated ?" when the time is unknown.
	 */
	public static String formatUpdateTime(Weather weather) {
		String text = RsLocale.get("Updated") + " ";
		Date gmt = weather.updateTime.value;
		if (gmt == null) return text + "?";
		Date local = toDeviceTime(gmt);
		if (TimeUtil.getDayDelta(local, toDeviceTime(TimeUtil.createGmt())) != 0) {
			text += TimeUtil.formatDateShort(local, RsLocale.getLocaleLang(RsLocale.getLocale())) + " ";
		}
		return text + RsSystemContext.geti().getTimeFormat().format(local, false, true);
	}

	private static Date toDeviceTime(Date gmt) {
		return new Date(gmt.getTime() + TimeZone.getDefault().getOffset(gmt.getTime()));
	}

	/**
	 * The temperature in the selected unit system, "+12" or "+12°C" with the unit; "?" when it is
	 * missing, or expired while hideExpired is set.
	 */
	public static String formatTemperature(Weather weather, boolean withUnit, boolean hideExpired) {
		if (!weather.temperature.isProvided() || (hideExpired && weather.isExpired())) return "?";
		return UnitManager.geti().formatAspect("temperature", weather.temperature.getValue(), withUnit);
	}

	/**
	 * The compass point the wind blows from, of 16: 45° gives "NE", or "Northeast" in the long
	 * form, and "NE 45°" with degrees.
	 */
	public static String formatWindDirection(float direction, boolean isShort, boolean withDegrees) {
		float degrees = ((direction % 360) + 360) % 360;
		int index = Math.round(degrees / 22.5f) % 16;
		String text = isShort ? SHORT_DIRECTIONS[index] : RsLocale.get(LONG_DIRECTIONS[index]);
		if (withDegrees) text += " " + Math.round(degrees) + "\u00B0";
		return text;
	}
}
