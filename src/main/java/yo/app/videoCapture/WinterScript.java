/*
 * Captures a winter valley scene. doInit pins the debug clock to 14:12 local, loads canned winter
 * weather, requests the valley landscape in winter and starts timing the opening pause. doTick
 * then waits briefly, moves local time forward on each tick until 19:00, holds, and calls
 * finish(). Unlike TownScript, it times the pause from doInit rather than waiting for the
 * season-ready hook.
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

public class WinterScript extends VideoCaptureScript {

	/**
	 * Steps of the tick state machine. myStep starts at START and is not reset by doInit.
	 */
	private static final int START = 0;
	private static final int TIME_SCROLL = 1;
	private static final int FINISH = 2;
	private int myStep = 0;
	private long myStepStartMs;

    public WinterScript(VideoCaptureController host) {
        super(host);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void doInit() {
        AppModel m = myHost.getApp().getModel();
        Location location = m.getLocation();
        MomentModel momentModel = m.getMomentModel();
        float timeZone = momentModel.moment.getTimeZone();
        Date date = new Date(114, 0, 5, 14, 12, 0);
        date = TimeUtil.clone(date);
        // The debug clock is in GMT, so the location's zone is subtracted; e.g. a zone of +2 turns
        // hour 14 into 12.
        date.setHours((int)(date.getHours() - location.getInfo().getTimeZone()));
        
        TimeUtil.setDebugGmt(date);
        Date now = TimeUtil.createGmt();
        
        momentModel.moment.goLive();
        
        selectLandscapeAndSeason("com.yowindow.valley", SeasonMap.SEASON_WINTER);
        
        JSONObject json;
        json = myHost.loadWeatherJson("currentWinter");
        // The current observation is re-based on the pinned now and the forecast on the moment's
        // zone, so both match the debug clock.
        DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
        location.weather.current.metar.setDebugJson(json);

        json = myHost.loadWeatherJson("forecastWinter");
        DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
        location.weather.forecast.setDebugJson(json);
        
        location.getInfo().setName(myHost.localeInfo.getLocationName(6));

        location.requestDelta().all = true;
        location.apply();

        LocationManager lm = Host.geti().getModel().getLocationManager();
        lm.invalidate();
        lm.apply();

        // The START pause is measured from here, not from the moment the season finishes loading.
        myStepStartMs = System.currentTimeMillis();
    }

    protected void doTick(Event e) {
        super.doTick(e);
        MomentModel model = myHost.getApp().getModel().getMomentModel();
        Moment moment = model.moment;
        if (myStep == START) {
        	long i = System.currentTimeMillis() - myStepStartMs;
        	// Waits 500 ms scaled by D.slowFactor. There is no else before the next check, so the
        	// first scroll runs in this same tick.
        	if (i < 500D * D.slowFactor) return;
        	myStep = TIME_SCROLL;
        }
        if (myStep == TIME_SCROLL) {
            // Minutes per tick are delay*3/1000*60/slowFactor, truncated; e.g. a 50 ms delay with
            // factor 2 gives 150/1000*60/2 = 4.5, so 4 minutes.
            long step = (long)(myTimer.getDelay() * 3L / 1000f * 60f / D.slowFactor);
            Date localTime = moment.createLocalTime();
            // Lenient Date arithmetic carries the added seconds into minutes and hours.
            localTime.setSeconds((int)(localTime.getSeconds() + step * 60));

            moment.setLocalTime(localTime);
            moment.apply();
            // After the moment changes, the whole model is invalidated so that apply() refreshes
            // every value that depends on time.
            model.invalidateAll();
            model.apply();
            
            // At 19:00 or later, scrolling stops and the FINISH hold of 5000 ms times slowFactor
            // begins.
            if (localTime.getHours() >= 19) {
            	myStep = FINISH;
            	myStepStartMs = System.currentTimeMillis();
            }
        } else if (myStep == FINISH) {
        	if (System.currentTimeMillis() - myStepStartMs < 5000 * D.slowFactor) return;
        	finish();
        }
    }
}
