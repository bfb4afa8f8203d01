/*
 * Holds the app reference, the list of capture scripts and the locale those scripts use. Scripts
 * call back into it for the app and for canned weather JSON. Before any script runs, the
 * constructor forces a fixed location and the en_us screenshot locale.
 */
package yo.app.videoCapture;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.json.JsonUtil;
import rs.lib.script.Script;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.ScreenshotLocale;

public class VideoCaptureController {

	private App myApp;
	private Script[] myScripts;
	private int myCurrentScriptIndex;
	private Script myScript;
	/**
	 * Set in the constructor; scripts read location names from it.
	 */
	public ScreenshotLocale.Info localeInfo;

	public VideoCaptureController(App app) {
		myApp = app;
		
		long step = (long)(50000F * D.slowFactor);
		
		myScripts = new Script[]{
			new AmericanaScript(this)
        };
		myCurrentScriptIndex = 0;
		
		// make sure the expected location is selected
		if (!RsUtil.equal(myApp.getModel().getLocation().getResolvedId(), "2640729"))
			myApp.atomicSelectLocation("2640729", true);
		
		this.localeInfo = ScreenshotLocale.findInfoForLocale("en_us");
		ScreenshotLocale.selectLocale(this.localeInfo);
	}
	
	/**
	 * Cancels the running script, wraps the index back to 0 once past the end, starts the chosen
	 * script and advances the index. With a single entry, every call restarts the same script.
	 */
	public void startNextScript() {
		if (myScript != null) myScript.cancel();
		if (myCurrentScriptIndex == myScripts.length) myCurrentScriptIndex = 0;
		myScript = myScripts[myCurrentScriptIndex];
		myScript.start();
		myCurrentScriptIndex++;
	}
	
	public void startAllTracksRecording() {
		myScript = new DaySwipeScript(this);
		myScript.start();
	}
	
	/**
	 * Builds the asset path from the name; e.g. currentWinter reads weather/currentWinter.js.
	 */
	public JSONObject loadWeatherJson(String name) {
		String path = "weather/" + name + ".js";
		JSONObject json = null;
		try {
			json = JsonUtil.loadFromAssets(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Load failures are only printed, so a missing or malformed asset ends here as an
		// unchecked exception and callers never receive null.
		if (json == null) throw new RuntimeException("json load error, path: " + path);
        return json;
	}

	public App getApp() {
		return myApp;
	}
}
