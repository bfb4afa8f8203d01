/*
 * Holds notification settings in a "notification" object under the Options JSON: a master enable
 * switch, a temperature switch and a lock-screen switch. All three read as true when unset.
 * Setters ask for the object to be created, which invalidates, and invalidate again after writing.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class OptionsNotification {
	public static boolean isNotificationsEnabled() {
		return JsonUtil.getBoolean(getNode(false), "enable", true);
	}

	public static void setNotificationsEnabled(boolean value) {
		JSONObject node = getNode(true);
		JsonUtil.setAttribute(node, "enable", value);
		Options.geti().invalidate();
	}

	public static boolean isTemperatureEnabled() {
		// The temperature flag sits in its own "temperature" child object. Reading passes no
		// create flag, while the setter asks for both levels to be created.
		JSONObject tmp = JsonUtil.getJson(getNode(false), "temperature");
		return JsonUtil.getBoolean(tmp, "enabled", true);
	}

	public static void setTemperatureEnabled(boolean value) {
		JSONObject tmp = JsonUtil.getJson(getNode(true), "temperature", true);
		JsonUtil.setAttribute(tmp, "enabled", value);
		Options.geti().invalidate();
	}

	public static boolean showOnLockScreen() {
		return JsonUtil.getBoolean(getNode(false), "enableOnLockScreen", true);
	}

	public static void setShowOnLockScreen(boolean value) {
		JsonUtil.setAttribute(getNode(true), "enableOnLockScreen", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "notification", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}
		return result;
	}

}
