/*
 * Stores a single wallpaper inspector visibility flag under "wallpaper/inspector" in the shared
 * Options JSON; it reads as false until set.
 */
package yo.wallpaper.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.options.Options;

public class OptionsWallpaperInspector {
	public static boolean isVisible() {
		return JsonUtil.getBoolean(getNode(false), "visible", false);
	}

	public static void setVisible(boolean value) {
		JSONObject n = getNode(true);
		JsonUtil.setAttribute(n, "visible", value);
		Options.geti().invalidate();
	}

	private static JSONObject getNode(boolean autoCreate) {
		JSONObject r = Options.geti().getJson();
		// Resolves the nested path in one call; with autoCreate set, the missing nodes are created
		// and Options is invalidated.
		r = JsonUtil.getJson(r, "wallpaper/inspector", autoCreate);
		if (autoCreate) Options.geti().invalidate();
		return r;
	}
}
