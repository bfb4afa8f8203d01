/*
 * Stores weather provider ids in a "weather" object under the Options JSON. Setters always write
 * and invalidate, but the getters return the stored values only when D.debug is true.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.json.JsonUtil;

public class OptionsWeather {
	public static String getCurrentProviderId() {
		// When D.debug is false, stored ids are ignored: this getter and getForecastProviderId
		// return null, and getUsaForecastProviderId returns "nws".
		if (!D.debug) return null;
		return JsonUtil.getAttribute(getNode(false), "currentProviderId", null);
	}

	public static void setCurrentProviderId(String value) {
		JsonUtil.setAttribute(getNode(true), "currentProviderId", value);
		Options.geti().invalidate();
	}

	public static String getForecastProviderId() {
		if (!D.debug) return null;
		return JsonUtil.getAttribute(getNode(false), "forecastProviderId", null);
	}

	public static void setForecastProviderId(String value) {
		JsonUtil.setAttribute(getNode(true), "forecastProviderId", value);
		Options.geti().invalidate();
	}

	public static String getUsaForecastProviderId() {
		if (!D.debug) return "nws";
		// Even in debug, "nws" is the fallback when no id is stored.
		return JsonUtil.getAttribute(getNode(false), "usaForecastProviderId", "nws");
	}

	public static void setUsaForecastProviderId(String value) {
		JsonUtil.setAttribute(getNode(true), "usaForecastProviderId", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "weather", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}
		return result;
	}
}
