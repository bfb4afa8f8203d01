package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

/**
 * The daydream's settings, stored under "dream" in the shared Options JSON. Setters invalidate
 * Options; the values are committed when a caller runs Options.apply().
 */
public class OptionsDream {
	public static boolean isFullscreen() {
		// A screen saver covers the status bar unless told otherwise.
		return JsonUtil.getBoolean(getNode(false), "fullScreen", true);
	}

	public static void setFullscreen(boolean value) {
		JsonUtil.setAttribute(getNode(true), "fullScreen", value);
		Options.geti().invalidate();
	}

	public static boolean isNightMode() {
		return JsonUtil.getBoolean(getNode(false), "nightMode", false);
	}

	public static void setNightMode(boolean value) {
		JsonUtil.setAttribute(getNode(true), "nightMode", value);
		Options.geti().invalidate();
	}

	/**
	 * From 0 to 1; silent until a volume is stored.
	 */
	public static float getSoundVolume() {
		return JsonUtil.getFloat(getNode(false), "soundVolume", 0);
	}

	public static void setSoundVolume(float value) {
		JsonUtil.setAttribute(getNode(true), "soundVolume", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean autoCreate) {
		JSONObject r = JsonUtil.getJson(Options.geti().getJson(), "dream", autoCreate);
		if (autoCreate) Options.geti().invalidate();
		return r;
	}
}
