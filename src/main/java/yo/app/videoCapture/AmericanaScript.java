/*
 * Sets up a scene on the americana landscape in spring with autumn weather, then advances local
 * time on each tick until late evening and finishes five seconds later. doInit resets the state to
 * IDLE, doSeasonReady enters START, and doTick moves through TIME_SCROLL to FINISH. doFinish turns
 * off the static debug flags of NewYearMonitor and SnowmanPart.
 */
package yo.app.videoCapture;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Event;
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
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.landscape.parts.SnowmanPart;

public class AmericanaScript extends VideoCaptureScript {
	
	/**
	 * While IDLE, doTick only runs the base tick; the scene waits until doSeasonReady sets START.
	 */
	private int myState = IDLE;
	private static final int IDLE = 0;
	private static final int START = 1;
	private static final int TIME_SCROLL = 2;
	private static final int FINISH = 3;
	/**
	 * Wall-clock time at which the current state began; the START and FINISH waits compare
	 * System.currentTimeMillis() against it.
	 */
	private long myStepStartMs;

	public AmericanaScript(VideoCaptureController host) {
		super(host);
	}

	@Override
	protected void doInit() {
		myState = IDLE;
		
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
        MomentModel momentWeatherModel = model.getMomentModel();
        float timeZone = momentWeatherModel.moment.getTimeZone();
        
        // Month 4 - 12 = -8 is normalized by the lenient Date back into the previous year, landing
        // on month index 4 (May), day 9, 05:12.
        Date debugDate = TimeUtil.clone(new Date(114, 4 - 12, 9, 5, 12, 0));
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		TimeUtil.setDebugGmt(debugDate);
		
        // Builds a second time (day 10, 17:12) for the scene's moment. Here the zone is cast to
        // int before subtracting, so zone 5.5 gives 17 - 5 = 12. For the debug clock above, the
        // whole difference is truncated after subtracting instead.
        debugDate = TimeUtil.clone(new Date(114, 4 - 12, 10, 17, 12, 0));
        debugDate.setHours(debugDate.getHours() - (int)timeZone);
		momentWeatherModel.moment.setGmt(debugDate);
		
		selectLandscapeAndSeason("com.yowindow.americana", SeasonMap.SEASON_SPRING);

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentAutumnDay");
		// Current weather is aligned with the moment's time just set, not with the debug clock.
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, debugDate);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastAutumn");
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		
		location.weather.forecast.setDebugJson(weather);
		location.getInfo().setName(myHost.localeInfo.getLocationName(7));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}

	@Override
	protected void doSeasonReady() {
		myState = START;
		myStepStartMs = System.currentTimeMillis();
	}

	@Override
	protected void doFinish() {
		// These flags are static, so resetting them here keeps them from carrying over into
		// whatever runs next.
		NewYearMonitor.DEBUG = false;
		SnowmanPart.DEBUG = false;
	}
	
	@Override
	protected void doTick(Event event) {
		super.doTick(event);
		
		App app = myHost.getApp();
		AppModel model = app.getModel();
        MomentModel momentWeatherModel = model.getMomentModel();
        Moment moment = momentWeatherModel.moment;
        
		if(myState == START){
			// The difference is never negative, so START passes to TIME_SCROLL on its first tick
			// and restamps the step time.
			if(System.currentTimeMillis() - myStepStartMs >= 0){
				myState = TIME_SCROLL;
				myStepStartMs = System.currentTimeMillis();
			}
		}
		else
		if(myState == TIME_SCROLL){
			long mul = 2;
			// Minutes to add this tick are 2 times the timer delay in seconds, times 60, divided
			// by D.slowFactor, and then truncated. For example, a delay of 40 ms with slowFactor 1
			// gives 2 * 40 / 1000 * 60 = 4.8, so 4 minutes.
			long minutes = (long)(mul * myTimer.getDelay() / 1000f * 60 / D.slowFactor);
			Date date = moment.createLocalTime();
			long seconds = date.getSeconds();
			// Adding whole minutes as extra seconds relies on Date rolling the overflow into
			// minutes and hours. For example, 45 s plus 4 minutes gives setSeconds(285), which is
			// 4:45 later.
			date.setSeconds((int)(minutes * 60 + seconds));
			moment.setLocalTime(date);
			moment.apply();
			momentWeatherModel.invalidateAll();
			momentWeatherModel.apply();
			// Both tests must hold at once, so 21:35 or 22:40 stops the scroll, but 22:10 does
			// not.
			if(date.getHours() >= 21 && date.getMinutes() > 34){
				myState = FINISH;
				myStepStartMs = System.currentTimeMillis();
				
			}
		}
		else
		if(myState == FINISH){
			// Holds the last frame for 5000 ms of wall time before finish(); this wait is not
			// scaled by slowFactor.
			if(System.currentTimeMillis() - myStepStartMs >= 5000){
				finish();
			}
		}
		
	}
}
