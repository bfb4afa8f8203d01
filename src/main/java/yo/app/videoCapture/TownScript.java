/*
 * Drives a scripted capture of a winter town scene. doInit pins the debug clock, turns on two
 * debug flags, loads canned winter weather and requests the town landscape in winter. Once the
 * base class reports the season ready, doTick runs a small state machine: it pauses, moves local
 * time forward on each timer tick until 19:00, holds, then calls finish(). doFinish turns both
 * debug flags off again.
 */
package yo.app.videoCapture;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;

import yo.app.model.AppModel;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.landscape.parts.SnowmanPart;

public class TownScript extends VideoCaptureScript {
	
	/**
	 * Script states. A tick does nothing in IDLE, and the script stays in IDLE until doSeasonReady
	 * moves it to START.
	 */
	private static final int IDLE = 0;
	private static final int START = 1;
	private static final int TIME_SCROLL = 2;
	private static final int FINISH = 3;
	/**
	 * Wall-clock start of the current timed state, used for the START and FINISH waits.
	 */
	private long myStepStartMs;
	private int myState = 0;

	public TownScript(VideoCaptureController host) {
        super(host);
    }
	
	@Override
	protected void doInit() {
        // Resetting to IDLE here keeps a restarted script from scrolling before the season is
        // ready again.
        myState = IDLE;
        AppModel m = myHost.getApp().getModel();
        Location location = m.getLocation();
        MomentModel momentModel = m.getMomentModel();
        float timeZone = momentModel.moment.getTimeZone();
        Date date = new Date(114, 0, 5, 14, 12, 0);
        date = TimeUtil.clone(date);
        // The debug clock is kept in GMT, so the location's zone is subtracted to show 14:12 at
        // the location; e.g. a zone of +3 gives hour 11.
        date.setHours((int)(date.getHours() - location.getInfo().getTimeZone()));
        
        TimeUtil.setDebugGmt(date);
        NewYearMonitor.DEBUG = true;
        SnowmanPart.DEBUG = true;
        Date now = TimeUtil.createGmt();
        
        momentModel.moment.goLive();
        
        selectLandscapeAndSeason("com.yowindow.town", SeasonMap.SEASON_WINTER);
        
        JSONObject json;
        json = myHost.loadWeatherJson("currentWinter");
        // The current observation is re-based on the pinned now and the forecast on the moment's
        // zone, so both line up with the debug clock.
        DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
        location.weather.current.metar.setDebugJson(json);

        json = myHost.loadWeatherJson("forecastWinter");
        DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
        location.weather.forecast.setDebugJson(json);
        
        location.getInfo().setName(myHost.localeInfo.getLocationName(0));

        // Marks every part of the location as changed before apply(), so the new name and debug
        // weather are all pushed. The location manager is then invalidated and applied as well.
        location.requestDelta().all = true;
        location.apply();

        LocationManager lm = Host.geti().getModel().getLocationManager();
        lm.invalidate();
        lm.apply();
    }
	
	protected void doSeasonReady() {
		// Reached through the base class after the landscape and season have loaded; the START
		// pause is timed from this point.
		myState = START;
		myStepStartMs = System.currentTimeMillis();
		
	}
	
	@Override
	protected void doFinish() {
		NewYearMonitor.DEBUG = false;
		SnowmanPart.DEBUG = false;
	}

	protected void doTick(Event e) {
		super.doTick(e);
		MomentModel momentModel = myHost.getApp().getModel().getMomentModel();
        Moment moment = momentModel.moment;
        if (myState == START) {
        	long i = System.currentTimeMillis() - myStepStartMs;
        	// Waits 2500 ms scaled by D.slowFactor. Because of the else-if chain, the first scroll
        	// happens on the next tick.
        	if (i < 2500D * D.slowFactor) return;
        	myState = TIME_SCROLL;
        	myStepStartMs = System.currentTimeMillis();
        } else if (myState == TIME_SCROLL) {
            // Minutes to add per tick are delay*3/1000*60/slowFactor, truncated; e.g. a 40 ms
            // delay with factor 1 gives 120/1000*60 = 7.2, so 7 minutes.
            long step = (long)(myTimer.getDelay() * 3L / 1000f * 60f / D.slowFactor);
            Date localTime = moment.createLocalTime();
            // Date setters are lenient, so adding step*60 seconds rolls over into minutes and
            // hours.
            localTime.setSeconds((int)(localTime.getSeconds() + step * 60));

            moment.setLocalTime(localTime);
            moment.apply();
            // Invalidating the whole moment model after the time change makes apply() recompute
            // everything derived from the new time.
            momentModel.invalidateAll();
            momentModel.apply();
            
            // Scrolling stops once local time reaches 19:00 or later. The script then holds for
            // 5000 ms scaled by D.slowFactor before calling finish().
            if (localTime.getHours() >= 19) {
            	myState = FINISH;
            	myStepStartMs = System.currentTimeMillis();
            }
        } else if (myState == FINISH) {
        	if (System.currentTimeMillis() - myStepStartMs < 5000 * D.slowFactor) return;
        	finish();
        }
    }
}
