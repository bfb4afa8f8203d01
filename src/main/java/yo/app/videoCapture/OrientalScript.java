/*
 * Sets up a still scene on the oriental landscape in spring, with thunderstorm current weather and
 * a summer forecast. It pins the debug clock to midday local time, renames the location, and then
 * applies the location and afterwards the LocationManager. StillScript's doTick finishes it after
 * the given lifetime.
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

public class OrientalScript extends StillScript {

	public OrientalScript(VideoCaptureController host, long lifeTime) {
		super(host, lifeTime);

	}

	@Override
	protected void doInit() {
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();

		// The time zone is read before the landscape and season are selected and is used only to
		// align the forecast.
		float timeZone = model.getMomentModel().moment.getTimeZone();
		
		selectLandscapeAndSeason("com.yowindow.oriental", SeasonMap.SEASON_SPRING);
		
		// The year is an offset from 1900 and month 4 counts from zero, so this is May at 12:00 in
		// the device zone. The next line shifts it to GMT, so zone -5 gives hour 17.
		Date debugDate = TimeUtil.clone(new Date(116, 4, 5, 12, 0, 0));
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		TimeUtil.setDebugGmt(debugDate);
		
		Date start = TimeUtil.createGmt();

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentThunderstorm");
		// start is taken after setDebugGmt, and goLive is not called in this scene before reading
		// it.
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastSummer");
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		location.weather.forecast.setDebugJson(weather);
		
		location.getInfo().setName(myHost.localeInfo.getLocationName(4));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
