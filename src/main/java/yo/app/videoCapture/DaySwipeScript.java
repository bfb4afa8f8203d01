/*
 * Runs a promo scene that shows rain, then snow, returns to the loaded weather, scrolls local time
 * forward and finishes. doStart pins the debug clock, selects the village landscape in summer and
 * loads promo weather. Each doTick hands the stage ticker's last frame delta to renderFrame, which
 * steps through START, RAIN_TEST, SNOW_TEST, PAUSE, TIME_SCROLL and FINISH. The waits are measured
 * from myStepStartMs and multiplied by D.slowFactor, and the debug weather goes through
 * MomentWeatherController.
 */
package yo.app.videoCapture;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.thread.RsThreadManager;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;

import yo.app.App;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.Weather;

public class DaySwipeScript extends VideoCaptureScript {
	
	private int myState;
	/**
	 * Restamped on every state change except START to RAIN_TEST, so the rain wait counts from
	 * doStart.
	 */
	private long myStepStartMs;
	private static final int START = 0;
	private static final int PAUSE = 1;
	private static final int TIME_SCROLL = 2;
	private static final int FINISH = 3;
	private static final int RAIN_TEST = 4;
	private static final int SNOW_TEST = 5;

	public DaySwipeScript(VideoCaptureController host) {
		super(host);
	}

	@Override
	protected void doStart() {
		myState = START;
		myStepStartMs = System.currentTimeMillis();
		
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
        MomentModel momentWeatherModel = model.getMomentModel();
        float timeZone = momentWeatherModel.moment.getTimeZone();
        // The year is an offset from 1900 and the month counts from zero, so month 3 is April, at
        // 04:20 in the device zone.
        Date debugDate = TimeUtil.clone(new Date(117, 3, 15, 4, 20, 0));
		TimeUtil.setDebugGmt(debugDate);
		
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		
		selectLandscapeAndSeason("com.yowindow.village", SeasonMap.SEASON_SUMMER);

		momentWeatherModel.moment.goLive();
		Date start = TimeUtil.createGmt();

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentForPromo");
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastForPromo");
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		
		location.weather.forecast.setDebugJson(weather);
		location.getInfo().setName(myHost.localeInfo.getLocationName(0));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}

	@Override
	protected void doFinish() {
	}
	
	@Override
	protected void doTick(Event event) {
		super.doTick(event);
		// The frame delta, rather than the timer delay, sets the scroll speed, so simulated time
		// follows the real frame timing.
		float tickMs = myHost.getApp().getView().screen.yostage.getModel().ticker.lastDeltaMs;
		renderFrame(tickMs);
	}

	private void renderFrame(float tickMs) {
		App app = myHost.getApp();
		// Read once per frame, before any state change, so a step that just restamped sees the old
		// elapsed value until the next frame.
		long passedMs = System.currentTimeMillis() - myStepStartMs;
		AppModel model = app.getModel();
        MomentModel momentWeatherModel = model.getMomentModel();
        Moment moment = momentWeatherModel.moment;
		if(myState == START){
			// START builds overcast weather with regular rain, applies it at once and moves on in
			// the same frame.
			Weather currentWeather = new Weather();
			currentWeather.sky.clouds.setValue("overcast");
			currentWeather.sky.precipitation.mode = "rain";
			currentWeather.sky.precipitation.error = null;
			currentWeather.sky.precipitation.intensity = "regular";

			MomentWeatherController controller = myHost.getApp().getModel().getMomentModel().weatherController;
			controller.setDebugWeather(currentWeather);
			controller.apply();

			myState = RAIN_TEST;
		}
		else
		if(myState == RAIN_TEST){
			// Rain stays for 1500 ms times slowFactor, for example 3000 ms when slowFactor is 2.
			if(passedMs < 1500.0 * D.slowFactor){
				return;
			}
			
			Weather currentWeather = new Weather();
			currentWeather.sky.clouds.setValue("mostlyCloudy");
			currentWeather.sky.precipitation.mode = "snow";
			currentWeather.sky.precipitation.error = null;
			currentWeather.sky.precipitation.intensity = "regular";

			MomentWeatherController controller = myHost.getApp().getModel().getMomentModel().weatherController;
			controller.setDebugWeather(currentWeather);
			controller.apply();

			myState = SNOW_TEST;
			myStepStartMs = System.currentTimeMillis();
		}
		else
		if(myState == SNOW_TEST){
			// Snow is kept for 500 ms times slowFactor before the debug weather is cleared.
			if(passedMs < 500.0 * D.slowFactor){
				return;
			}
			
			MomentWeatherController controller = myHost.getApp().getModel().getMomentModel().weatherController;
			// Null replaces the rain and snow override set in the earlier steps.
			controller.setDebugWeather(null);
			controller.apply();

			myState = PAUSE;
			myStepStartMs = System.currentTimeMillis();
		}
		else
		if(myState == PAUSE){
			// A further 500 ms times slowFactor passes before time starts moving.
			if(passedMs < 500.0 * D.slowFactor){
				return;
			}
			myState = TIME_SCROLL;
			myStepStartMs = System.currentTimeMillis();
			
		}
		else
		if(myState == TIME_SCROLL){
			long mul = 3;
			// Minutes per frame are 3 times tickMs in seconds, times 60, divided by slowFactor,
			// then truncated. A 16.7 ms frame at slowFactor 1 gives 3.006, so 3 minutes, which is
			// about 3 simulated hours per real second at 60 fps. Frames shorter than about 5.6 ms
			// add nothing.
			long minutes = (long)(mul * tickMs / 1000f * 60 / D.slowFactor);
			Date date = moment.createLocalTime();
			long seconds = date.getSeconds();
			// Date rolls the overflowing seconds into minutes and hours, so 20 s plus 3 minutes
			// becomes setSeconds(200).
			date.setSeconds((int)(minutes * 60 + seconds));
			moment.setLocalTime(date);
			moment.apply();
			momentWeatherModel.invalidateAll();
			momentWeatherModel.apply();
			// Any local hour of 17 or later ends the scroll.
			if(date.getHours() >= 17){
				myState = FINISH;
				myStepStartMs = System.currentTimeMillis();
				
			}
		}
		else
		if(myState == FINISH){
			// Holds the last frame for 2000 ms times slowFactor.
			if(passedMs < 2000f * D.slowFactor){
				return;
			}
			finish();
			
			// After finish(), the screen is invalidated and the current thread's deferrer is
			// applied within this same frame.
			app.getView().screen.invalidate();
			RsThreadManager.getCurrentThreadController().getDeferrer().apply();			
		}
	}
}
