/*
 * Stores the sound volume in a "sound" object under the Options JSON, and uses defaultVolume when
 * nothing is stored.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class OptionsSound {

	public static float defaultVolume = 0.5f;

	public static float getVolume() {
		float result = defaultVolume;
		JSONObject json = getNode(false);

		// An object that has the older "enabled" key but no "volume" maps true to 0.1 and false to
		// 0. Once setVolume writes "volume", this branch no longer applies.
		if (json != null && json.has("enabled") && !json.has("volume")) {
			// backwards compatibility
			result = JsonUtil.getBoolean(json, "enabled", false) ? 0.1f : 0;
		} else {
			result = JsonUtil.getFloat(json, "volume", defaultVolume);
		}

		return result;
	}

	public static void setVolume(float volume) {
		JSONObject node = getNode(true);
		JsonUtil.setAttribute(node, "volume", volume);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "sound", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}
		return result;
	}

}
