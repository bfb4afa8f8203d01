/*
 * Sets up a still scene on the seaside landscape in summer. It pins the debug clock to a
 * mid-afternoon local time, puts the moment on live time, and loads summer current and forecast
 * weather. It then renames the location and applies the location and afterwards the
 * LocationManager. StillScript's doTick calls finish() once the given lifetime has passed.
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

public class SeasideScript extends StillScript {

	public SeasideScript(VideoCaptureController host, long lifeTime) {
		super(host, lifeTime);

	}

	@Override
	protected void doInit() {
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
		MomentModel momentWeatherModel = model.getMomentModel();
		float timeZone = momentWeatherModel.moment.getTimeZone();
		// The landscape and season are chosen before the clock is pinned, which is the reverse of
		// the autumn and summer scenes.
		selectLandscapeAndSeason("com.yowindow.seaside", SeasonMap.SEASON_SUMMER);

		// Only the hour is shifted to GMT and the 30 minutes are kept. With zone -4, 15:30 becomes
		// 19:30; with zone 5.5, 15 - 5.5 = 9.5 is truncated to 9, giving 09:30.
		Date debugDate = TimeUtil.clone(new Date(116, 4, 3, 15, 30, 0));
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		TimeUtil.setDebugGmt(debugDate);
		
		// goLive runs after the debug clock is set and before start is read, and start then aligns
		// the current weather.
		momentWeatherModel.moment.goLive();
		Date start = TimeUtil.createGmt();

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentSummerDay");
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastSummer");
		// The forecast is aligned by the zone value read at the top, not by start.
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		location.weather.forecast.setDebugJson(weather);
		location.getInfo().setName(myHost.localeInfo.getLocationName(3));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
