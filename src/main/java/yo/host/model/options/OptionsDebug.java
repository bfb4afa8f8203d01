/*
 * Reads and writes debug flags and a server URL held in a "debug" object under the Options root
 * JSON. Getters look that object up without asking for creation and fall back to the default given
 * at each call. Setters ask for creation, write the value, then call invalidate directly on the
 * calling thread rather than queueing it.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class OptionsDebug {
	public static boolean isPanelVisible() {
		return JsonUtil.getBoolean(getNode(false), "panel", false);
	}

	public static void setPanelVisible(boolean visible) {
		JsonUtil.setAttribute(getNode(true), "panel", visible);
		Options.geti().invalidate();
	}

	public static boolean isFpsCounterVisible() {
		return JsonUtil.getBoolean(getNode(false), "fpsCounter", false);
	}

	public static void setFpsCounterVisible(boolean visible) {
		JsonUtil.setAttribute(getNode(true), "fpsCounter", visible);
		Options.geti().invalidate();
	}

	public static boolean isVirtualReality() {
		return JsonUtil.getBoolean(getNode(false), "virtualReality", false);
	}

	public static void setVirtualReality(boolean value) {
		JsonUtil.setAttribute(getNode(true), "virtualReality", value);
		Options.geti().invalidate();
	}

	public static boolean isOptionA() {
		// Defaults differ by flag: when unset, "a" and "b" read as true and "c" reads as false.
		return JsonUtil.getBoolean(getNode(false), "a", true);
	}

	public static void setA(boolean value) {
		JsonUtil.setAttribute(getNode(true), "a", value);
		Options.geti().invalidate();
	}

	public static boolean isOptionB() {
		return JsonUtil.getBoolean(getNode(false), "b", true);
	}

	public static void setB(boolean value) {
		JsonUtil.setAttribute(getNode(true), "b", value);
		Options.geti().invalidate();
	}

	public static boolean isOptionC() {
		return JsonUtil.getBoolean(getNode(false), "c", false);
	}

	public static void setC(boolean value) {
		JsonUtil.setAttribute(getNode(true), "c", value);
		Options.geti().invalidate();
	}

	/**
	 * The main screen's copyright bar is left out (as for clean screenshots).
	 */
	public static boolean isCopyrightBarHidden() {
		return JsonUtil.getBoolean(getNode(false), "copyrightBarHidden", false);
	}

	public static boolean isDebugMode() {
		// The overall debug switch is stored under the short key "on" and is off when unset.
		return JsonUtil.getBoolean(getNode(false), "on", false);
	}

	public static void setDebugMode(boolean value) {
		JsonUtil.setAttribute(getNode(true), "on", value);
		Options.geti().invalidate();
	}
	public static String getServerUrl() {
		// Returns null when no URL is stored, so callers must handle null.
		return JsonUtil.getAttribute(getNode(false), "serverUrl", null);
	}

	public static void setServerUrl(String value) {
		JsonUtil.setAttribute(getNode(true), "serverUrl", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		// A creating lookup invalidates Options straight away, because it may add the "debug"
		// object before any value is written into it.
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "debug", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}

		return result;
	}
}
