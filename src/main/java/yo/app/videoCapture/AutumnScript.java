/*
 * Sets up a still scene on the valley landscape in autumn. It pins the debug clock to an afternoon
 * hour and feeds autumn current and forecast weather JSON into the location. It then renames the
 * location and applies the location and afterwards the LocationManager. StillScript's doTick ends
 * the scene after the given lifetime.
 */
package yo.app.videoCapture;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.time.TimeUtil;

import yo.app.App;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;

public class AutumnScript extends StillScript {

	public AutumnScript(VideoCaptureController host, long lifeTime) {
		super(host, lifeTime);

	}

	@Override
	protected void doInit() {
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
        MomentModel momentWeatherModel = model.getMomentModel();
        float timeZone = momentWeatherModel.moment.getTimeZone();

        // The year is an offset from 1900 and the month counts from zero, so month 4 is May, at
        // 15:00 in the device zone; the next line turns that local hour into GMT.
        Date debugDate = TimeUtil.clone(new Date(114, 4, 1, 15, 0, 0));
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		
		TimeUtil.setDebugGmt(debugDate);
		
		// Taken after setDebugGmt, so the current weather below is aligned with the pinned clock;
		// unlike the summer and seaside scenes, moment.goLive() is not called first.
		Date start = TimeUtil.createGmt();

		selectLandscapeAndSeason("com.yowindow.valley", SeasonMap.SEASON_AUTUMN);

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentAutumnDay");
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastAutumn");
		// The forecast is aligned by the moment's time zone value, while the current weather was
		// aligned by the start date.
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		location.weather.forecast.setDebugJson(weather);
		
		location.getInfo().setName(myHost.localeInfo.getLocationName(6));

		// The location is applied before the LocationManager is invalidated and applied, the same
		// order as in the other scenes.
		location.requestDelta().all = true;
		location.apply();

		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
