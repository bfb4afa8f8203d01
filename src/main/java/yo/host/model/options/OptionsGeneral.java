/*
 * Stores general app state, such as tutorial progress, one-time UI hints, the rating prompt,
 * launch counting, display modes and client data. Most keys sit directly on the Options root JSON,
 * and a few are grouped under the "parallax", "fun" and "landscapesThatWereSelected" child
 * objects. Each setter writes through JsonUtil and then calls invalidate on the calling thread.
 * The mark and "set…Selected/Tapped" methods are one-way latches: each reads its flag first and
 * skips both the write and the invalidate once the flag is true.
 */
package yo.host.model.options;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

public class OptionsGeneral {
	public static boolean isTutorialComplete() {
		return JsonUtil.getBoolean(getNode(), "tutorialComplete", false);
	}

	public static void setTutorialComplete(boolean value) {
		JsonUtil.setAttribute(getNode(), "tutorialComplete", value);
		Options.geti().invalidate();
	}

	public static boolean isTutorialInspectorComplete() {
		return JsonUtil.getBoolean(getNode(), "tutorialInspectorComplete", false);
	}

	public static void setTutorialInspectorComplete(boolean value) {
		JsonUtil.setAttribute(getNode(), "tutorialInspectorComplete", value);
		Options.geti().invalidate();
	}

	public static boolean wasHudSwipedDown() {
		return JsonUtil.getBoolean(getNode(), "wasHudSwipedDown", false);
	}

	public static void markHudSwipedDown() {
		// The early return means later swipes cause no further write or invalidate.
		if (wasHudSwipedDown()) return;
		JsonUtil.setAttribute(getNode(), "wasHudSwipedDown", true);
		Options.geti().invalidate();
	}

	public static boolean wasHudSwipedUp() {
		return JsonUtil.getBoolean(getNode(), "wasHudSwipedUp", false);
	}

	public static void markHudSwipedUp() {
		if (wasHudSwipedUp()) return;
		JsonUtil.setAttribute(getNode(), "wasHudSwipedUp", true);
		Options.geti().invalidate();
	}

	public static boolean isStatusBarVisible() {
		return JsonUtil.getBoolean(getNode(), "showStatusBar", true);
	}

	public static void setStatusBarVisible(boolean value) {
		JsonUtil.setAttribute(getNode(), "showStatusBar", value);
		Options.geti().invalidate();
	}

	public static Date getRateClickedGmt() {
		JSONObject node = getNode();
		String text = JsonUtil.getAttribute(node, "rateClickedGmt", null);
		// When no click was ever stored, the null text goes straight to the parser;
		// isRateClickedExpired treats a null date as not expired.
		Date date = TimeUtil.parseIsoDateAndTime(text);
		return date;
	}

	public static void setRateClickedGmt() {
		// The click time is stored as an ISO date-time string of the current GMT time, not as a
		// number.
		Date date = TimeUtil.createGmt();
		String text = TimeUtil.formatIsoDateAndTime(date);
		JsonUtil.setAttribute(getNode(), "rateClickedGmt", text);
		Options.geti().invalidate();
	}

	public static boolean isRateClickedExpired() {
		Date dateRated = getRateClickedGmt();
		if (dateRated == null) return false;
		Date now = TimeUtil.createGmt();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in an int. A click
		// 25 hours ago gives 90,000,000 ms and counts as expired, while exactly 24 hours does not,
		// because the test is strictly greater.
		boolean isExpired = (now.getTime() - dateRated.getTime()) > 24 * 60 * 60 * 1000;
		return isExpired;
	}

	public static boolean isRateOfferSeen() {
		return JsonUtil.getBoolean(getNode(), "rateOfferSeen", false);
	}

	public static void setRateOfferSeen(boolean value) {
		JsonUtil.setAttribute(getNode(), "rateOfferSeen", value);
		Options.geti().invalidate();
	}

	public static void setNextRateOfferLaunchCount(int count) {
		JsonUtil.setAttribute(getNode(), "nextRateOfferLaunchCount", count);
		Options.geti().invalidate();
	}

	public static int getNextRateOfferLaunchCount() {
		// Returns 30 when no launch threshold has been stored yet.
		return JsonUtil.getInt(getNode(), "nextRateOfferLaunchCount", 30);
	}

	public static void setAnyLandscapeWasSelected() {
		if (wasAnyLandscapeSelected()) return;
		JsonUtil.setAttribute(getNode(), "landscapeWasSelected", true);
		Options.geti().invalidate();
	}

	public static boolean wasAnyLandscapeSelected() {
		return JsonUtil.getBoolean(getNode(), "landscapeWasSelected", false);
	}

	public static void setNativeLandscapeSelected(String landscapeId) {
		// Each native landscape id becomes its own boolean key inside
		// "landscapesThatWereSelected". The read path does not ask for that object to be created,
		// while the write path does.
		if (wasNativeLandscapeSelected(landscapeId)) return;
		JsonUtil.setAttribute(getLandscapesThatWereSelectedNode(true), landscapeId, true);
		Options.geti().invalidate();
	}

	public static boolean wasNativeLandscapeSelected (String landscapeId) {
		return JsonUtil.getBoolean(getLandscapesThatWereSelectedNode(false), landscapeId, false);
	}

	public static void setLandscapeButtonTapped() {
		if (wasLandscapeButtonTapped()) return;
		JsonUtil.setAttribute(getNode(), "landscapeButtonTapped", true);
		Options.geti().invalidate();
	}

	public static boolean wasLandscapeButtonTapped() {
		return JsonUtil.getBoolean(getNode(), "landscapeButtonTapped", false);
	}

	public static boolean isShowUnlimitedVsFreeAlert() {
		return JsonUtil.getBoolean(getNode(), "showUnlimitedVsFreeAlert", true);
	}

	public static void setShowUnlimitedVsFreeAlert(boolean value) {
		JsonUtil.setAttribute(getNode(), "showUnlimitedVsFreeAlert", value);
		Options.geti().invalidate();
	}

	public static boolean isShowExternalStorageAlert() {
		return JsonUtil.getBoolean(getNode(), "showExternalStorageAlert", true);
	}

	public static void setShowExternalStorageAlert(boolean value) {
		JsonUtil.setAttribute(getNode(), "showExternalStorageAlert", value);
		Options.geti().invalidate();
	}

	public static boolean isParallaxEnabled() {
		// Reading passes no create flag while the setter passes true. When nothing is stored,
		// enabled reads as true.
		JSONObject parallax = JsonUtil.getJson(getNode(), "parallax");
		return JsonUtil.getBoolean(parallax, "enabled", true);
	}

	public static void setParallaxEnabled(boolean value) {
		JSONObject parallax = JsonUtil.getJson(getNode(), "parallax", true);
		JsonUtil.setAttribute(parallax, "enabled", value);
		Options.geti().invalidate();
	}

	public static int getLaunchCount() {
		return JsonUtil.getInt(getNode(), "launchCount", 0);
	}

	public static void setLaunchCount(int count) {
		JsonUtil.setAttribute(getNode(), "launchCount", count);
		Options.geti().invalidate();
	}

	public static int getGmtCorrectionMinutes() {
		return JsonUtil.getInt(getNode(), "gmtCorrectionMinutes", 0);
	}

	public static void setGmtCorrectionMinutes(int minutes) {
		JsonUtil.setAttribute(getNode(), "gmtCorrectionMinutes", minutes);
		Options.geti().invalidate();
	}

	public static Date getAppDestroyTimestamp() {
		String text = JsonUtil.getAttribute(getNode(), "appDestroyTimestamp", null);
		return TimeUtil.parseIsoDateAndTime(text);
	}

	public static void setAppDestroyTimestamp(Date millis) {
		// The Date is formatted to an ISO string before storage, and getAppDestroyTimestamp parses
		// it back.
		String text = TimeUtil.formatIsoDateAndTime(millis);
		JsonUtil.setAttribute(getNode(), "appDestroyTimestamp", text);
		Options.geti().invalidate();
	}

	public static boolean isImmersiveModeEnabled() {
		return JsonUtil.getBoolean(getNode(), "immersiveMode", false);
	}

	public static void setImmersiveModeEnabled(boolean enabled) {
		JsonUtil.setAttribute(getNode(), "immersiveMode", enabled);
		Options.geti().invalidate();
	}

	public static boolean isFunEnabled() {
		// Reading does not ask for the "fun" object to be created, and an unset flag counts as
		// enabled.
		JSONObject fun = getFunNode(false);
		return JsonUtil.getBoolean(fun, "enabled", true);
	}

	public static void setFunEnabled(boolean enable) {
		JSONObject fun = getFunNode(true);
		JsonUtil.setAttribute(fun, "enabled", enable);
		Options.geti().invalidate();
	}

	public static void setCliendId(String clientId) {
		JsonUtil.setAttribute(getNode(), "clientId", clientId);
		Options.geti().invalidate();
	}

	public static String getCliendId() {
		return JsonUtil.getAttribute(getNode(), "clientId", null);
	}

	public static int getInstallVersionCode() {
		// Returns -1 when no install version code has been stored.
		return JsonUtil.getInt(getNode(), "installVersionCode", -1);
	}

	public static void setInstallVersionCode(int versionCode) {
		JsonUtil.setAttribute(getNode(), "installVersionCode", versionCode);
		Options.geti().invalidate();
	}

	private static JSONObject getFunNode(boolean canCreate) {
		JSONObject node = getNode();
		JSONObject fun = JsonUtil.getJson(node, "fun", canCreate);
		return fun;
	}

	private static JSONObject getLandscapesThatWereSelectedNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(getNode(), "landscapesThatWereSelected", canCreate);
		return result;
	}

	private static JSONObject getNode() {
		// Unlike the other option classes, no child object is used here: keys live directly on the
		// Options root, and this method never asks for creation or invalidates.
		return Options.geti().getJson();
	}

}
