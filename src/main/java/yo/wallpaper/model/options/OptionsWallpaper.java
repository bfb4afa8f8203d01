/*
 * Reads and writes the wallpaper settings as static accessors over the "wallpaper" object inside
 * the shared Options JSON, with nested "parallax", "shift" and "sound" objects. Getters pass
 * autoCreate false so reading adds no nodes, and they fall back on the default given to JsonUtil.
 * Setters create the nodes they need and call invalidate; the values are committed when a caller
 * later runs Options.apply().
 */
package yo.wallpaper.model.options;

import org.json.JSONObject;

import rs.lib.android.LaunchBarSizeDetector;
import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

import yo.host.model.HostModel;
import yo.host.model.options.Options;

public class OptionsWallpaper {
	public static void setSelectedLandscape(String landscapeId) {
		JSONObject no = getNode(true);
		String oldLandscapeId = JsonUtil.getAttribute(no, "selectedLandscapeId");
		// When the selected landscape changes away from a "picture." landscape, that picture
		// landscape is deleted before the new id is stored.
		if (!RsUtil.equal(oldLandscapeId, landscapeId)) {
			if (oldLandscapeId != null && oldLandscapeId.startsWith("picture.")) {
				HostModel.deletePictureLandscape(oldLandscapeId);
			}
		}
		JsonUtil.setAttribute(no, "selectedLandscapeId", landscapeId);
		Options.geti().invalidate();
	}

	public static String getSelectedLandscape() {
		JSONObject no = getNode(false);
		return JsonUtil.getAttribute(no, "selectedLandscapeId", null);
	}

	public static void setDynamicMode(boolean on) {
		JSONObject no = getNode(true);
		JsonUtil.setAttribute(no, "dynamic", on);
		Options.geti().invalidate();
	}

	public static boolean isDynamicMode() {
		JSONObject n = getNode(false);
		// Animations count as on until a value is stored.
		return JsonUtil.getBoolean(n, "dynamic", true);
	}

	public static boolean isParallaxEnabled() {
		JSONObject n = getNode(false);
		n = JsonUtil.getJson(n, "parallax");
		return JsonUtil.getBoolean(n, "enabled", false);
	}

	public static void setParallaxEnabled(boolean value) {
		JSONObject n = getNode(true);
		n = JsonUtil.getJson(n, "parallax", true);
		JsonUtil.setAttribute(n, "enabled", value);
		Options.geti().invalidate();
	}

	public static float getSoundVolume() {
		JSONObject n = getSoundNode(false);
		// A sound node with an "enabled" flag but no "volume" is read as volume 0.1 when enabled
		// and 0 when not.
		if (n != null && n.has("enabled") && !n.has("volume")) {
			boolean enabled = JsonUtil.getBoolean(n, "enabled", false);
			return enabled ? 0.1f : 0;
		}
		// Returns 0 when neither a sound node nor a volume is present.
		return JsonUtil.getFloat(n, "volume", 0);
	}

	public static void setShiftEnabled(boolean value) {
		JSONObject n = getShiftNode(true);
		JsonUtil.setAttribute(n, "enabled", value);
		Options.geti().invalidate();
	}

	public static boolean isShiftEnabled() {
		JSONObject n = getShiftNode(false);
		// With no stored value, the default comes from the launch bar detector's isHardCover().
		return JsonUtil.getBoolean(n, "enabled", LaunchBarSizeDetector.geti().isHardCover());
	}

	public static void setShiftPixels(int value) {
		JSONObject n = getShiftNode(true);
		JsonUtil.setAttribute(n, "px", value);
		Options.geti().invalidate();
	}

	public static int getShiftPixels() {
		JSONObject n = getShiftNode(false);
		// Returns -1 when no pixel shift has been stored.
		return JsonUtil.getInt(n, "px", -1);
	}

	public static void setSoundVolume(float value) {
		JSONObject n = getSoundNode(true);
		// Only "volume" is written, so once it is set, getSoundVolume ignores any "enabled" flag.
		JsonUtil.setAttribute(n, "volume", value);
		Options.geti().invalidate();
	}

	public static boolean isShowWidgetsBox() {
		JSONObject n = getNode(false);
		return JsonUtil.getBoolean(n, "showWidgetsBox", true);
	}

	public static void setShowWidgetsBox(boolean value) {
		JSONObject n = getNode(true);
		JsonUtil.setAttribute(n, "showWidgetsBox", value);
		Options.geti().invalidate();
	}

	public static boolean wereWidgetsOffered() {
		JSONObject n = getNode(false);
		return JsonUtil.getBoolean(n, "wereWidgetsOffered", false);
	}

	public static void setWereWidgetsOffered(boolean value) {
		JSONObject n = getNode(true);
		JsonUtil.setAttribute(n, "wereWidgetsOffered", value);
		Options.geti().invalidate();
	}

	public static boolean isCentered() {
		JSONObject n = getNode(false);
		return JsonUtil.getBoolean(n, "centered", false);
	}

	public static void setCentered(boolean value) {
		JSONObject n = getNode(true);
		JsonUtil.setAttribute(n, "centered", value);
		Options.geti().invalidate();
	}

	public static boolean isDarkGlass() {
		JSONObject n = getNode(false);
		return JsonUtil.getBoolean(n, "darkGlass", false);
	}

	public static void setDarkGlass(boolean value) {
		JSONObject n = getNode(true);
		JsonUtil.setAttribute(n, "darkGlass", value);
		Options.geti().invalidate();
	}

	private static JSONObject getShiftNode(boolean autoCreate) {
		JSONObject n = getNode(autoCreate);
		return JsonUtil.getJson(n, "shift", autoCreate);
	}

	private static JSONObject getSoundNode(boolean autoCreate) {
		JSONObject n = getNode(autoCreate);
		return JsonUtil.getJson(n, "sound", autoCreate);
	}

	private static JSONObject getNode(boolean autoCreate) {
		JSONObject r = Options.geti().getJson();
		r = JsonUtil.getJson(r, "wallpaper", autoCreate);
		// Invalidates whenever autoCreate is set, because the "wallpaper" node may have just been
		// added to the Options JSON.
		if (autoCreate) Options.geti().invalidate();
		return r;
	}
}
