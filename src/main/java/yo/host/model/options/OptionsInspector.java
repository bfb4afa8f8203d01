/*
 * Stores whether the inspector is visible under "ui/inspector" in the Options JSON. When unset it
 * defaults to DeviceProfile.isTablet, and a set invalidates Options twice: once in the creating
 * lookup and again after the write.
 */
package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.DeviceProfile;
import rs.lib.json.JsonUtil;

public class OptionsInspector {
	public static boolean isVisible() {
		return JsonUtil.getBoolean(getNode(false), "visible", DeviceProfile.isTablet);
	}

	public static void setVisible(boolean value) {
		JSONObject node = getNode(true);
		JsonUtil.setAttribute(node, "visible", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), "ui/inspector", canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}
		return result;
	}
}
