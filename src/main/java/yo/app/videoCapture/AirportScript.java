/*
 * Sets up a still scene on the airport landscape in winter. It pins the debug clock, loads frost
 * weather for the current conditions and the forecast, and renames the location. It then applies
 * the location and afterwards the LocationManager, so that both see the new data. StillScript ends
 * the scene: its doTick calls finish() once the lifetime passed to the constructor has run out.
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

public class AirportScript extends StillScript {

	public AirportScript(VideoCaptureController host, long lifeTime) {
		super(host, lifeTime);

	}

	@Override
	protected void doInit() {
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
        MomentModel momentWeatherModel = model.getMomentModel();
        float timeZone = momentWeatherModel.moment.getTimeZone();
	
		selectLandscapeAndSeason("com.yowindow.airport", SeasonMap.SEASON_WINTER);

		// The deprecated Date constructor adds 1900 to the year and counts months from zero, so
		// month 1 is February, at 18:00 in the device's default zone.
		Date debugDate = TimeUtil.clone(new Date(114, 1, 3, 18, 0, 0));
		// Treats that hour as local time at the location and moves it to GMT, so with zone +3 the
		// hour becomes 15. The subtraction happens in float and is then truncated, so zone 5.5
		// gives 12.5, stored as 12.
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		
		TimeUtil.setDebugGmt(debugDate);
		
		momentWeatherModel.moment.goLive();
		Date start = TimeUtil.createGmt();

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentFrost");
		// Current weather is aligned with start, which is read after the debug clock is set; the
		// forecast below gets the moment's time zone instead.
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastFrost");
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		
		location.weather.forecast.setDebugJson(weather);
		location.getInfo().setName(myHost.localeInfo.getLocationName(2));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
