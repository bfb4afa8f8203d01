/*
 * Records which tutorials count as finished, as true-valued keys in a "skyEraser" object under the
 * Options JSON, and copies that set to and from an Android Bundle. Its methods are instance
 * methods, yet all state lives in Options. Every lookup, reads included, asks for creation and so
 * invalidates Options.
 */
package yo.host.model.options;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class OptionsSkyEraser {

	private static final String SKY_ERASER = "skyEraser";

	private static JSONObject getNode(boolean canCreate) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), SKY_ERASER, canCreate);
		if (canCreate) {
			Options.geti().invalidate();
		}

		return result;
	}

	public void setFinished(String tutorialId) {
		JsonUtil.setAttribute(getNode(true), tutorialId, true);
		Options.geti().invalidate();
	}

	public boolean isFinished(String tutorialId) {
		return JsonUtil.getBoolean(getNode(true), tutorialId, false);
	}

	public List<String> getFinishedTutorials() {
		JSONObject se = getNode(true);
		List<String> result = new ArrayList<>();

		// Only keys whose value reads as true are listed, so any other entry in the object is
		// skipped.
		for (Iterator i = se.keys(); i.hasNext(); ) {
			String key = (String) i.next();
			boolean isFinished = JsonUtil.getBoolean(se, key, false);
			if (isFinished) {
				result.add(key);
			}
		}

		return result;
	}

	public Bundle getParams() {
		List<String> list = getFinishedTutorials();
		Bundle result = new Bundle();
		for (String id : list) {
			result.putBoolean(id, true);
		}

		return result;
	}

	public void saveParams(Bundle params) {
		// Only true flags are applied, so a false or missing entry never clears a tutorial already
		// stored as finished; saving adds to the existing state rather than replacing it.
		for (String key : params.keySet()) {
			boolean flag = params.getBoolean(key, false);
			if (flag) {
				setFinished(key);
			}
		}
	}

}
