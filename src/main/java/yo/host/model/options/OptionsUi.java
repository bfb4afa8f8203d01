/*
 * Keeps per-component UI visibility flags under "ui/<name>" objects in the Options JSON, and every
 * flag reads as visible when unset. The HUD flag is the "hud" component, reached through its own
 * helper, and setB writes a "b" flag directly on the "ui" object.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class OptionsUi {

	public static boolean isFullHud() {
		return JsonUtil.getBoolean(getHudNode(false), "visible", true);
	}

	public static void setFullHud(boolean value) {
		JSONObject node = getHudNode(true);
		JsonUtil.setAttribute(node, "visible", value);
		Options.geti().invalidate();
	}

	public static boolean isComponentVisible(String name) {
		// Any name maps to "ui/<name>", so "hud" reads the same flag as isFullHud and "inspector"
		// the same flag as OptionsInspector, but here with a default of true.
		JSONObject node = JsonUtil.getJson(Options.geti().getJson(), "ui/" + name, false);
		return JsonUtil.getBoolean(node, "visible", true);
	}

	public static void setComponentVisible(String name, boolean value) {
		JSONObject node = JsonUtil.getJson(Options.geti().getJson(), "ui/" + name, true);
		JsonUtil.setAttribute(node, "visible", value);
		Options.geti().invalidate();
	}

	private static JSONObject getHudNode(boolean canCreate) {
		// Unlike getNode, this lookup does not invalidate even when it asks for creation;
		// setFullHud invalidates after writing.
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "ui/hud", canCreate);
		return result;
	}

	public static void setB(boolean value) {
		JSONObject node = getNode(true);
		JsonUtil.setAttribute(node, "b", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "ui", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}
		return result;
	}

}
