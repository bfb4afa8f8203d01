/*
 * Sets up a still scene on the valley landscape in summer with promo current and forecast weather.
 * It pins the debug clock to midday local time, puts the moment on live time, renames the
 * location, and applies the location and afterwards the LocationManager. StillScript's doTick ends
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

public class SummerScript extends StillScript {

	public SummerScript(VideoCaptureController host, long life) {
		super(host, life);
	}

	@Override
	protected void doInit() {
		App app = myHost.getApp();
		AppModel model = app.getModel();
		Location location = model.getLocation();
        MomentModel weatherModel = model.getMomentModel();
        float timeZone = weatherModel.moment.getTimeZone();

        // The year is an offset from 1900 and month 5 counts from zero, so this is June at 12:00.
        // The next line turns it into GMT, so zone +2 gives hour 10, and zone 9.5 gives 2.5,
        // truncated to 2.
        Date debugDate = TimeUtil.clone(new Date(114, 5, 3, 12, 0, 0));
		debugDate.setHours((int)(debugDate.getHours() - location.getInfo().getTimeZone()));
		
		TimeUtil.setDebugGmt(debugDate);
		
		// goLive runs after setDebugGmt, and start is read right after, so the current weather is
		// aligned with the pinned moment.
		weatherModel.moment.goLive();
		Date start = TimeUtil.createGmt();

		// The landscape is selected only after the clock and moment are set, unlike the seaside
		// and oriental scenes.
		selectLandscapeAndSeason("com.yowindow.valley", SeasonMap.SEASON_SUMMER);

		//now lets use weather
		JSONObject weather = myHost.loadWeatherJson("currentForPromo");
		DebugWeatherUtil.adjustCurrentDomStartTime(weather, start);
		
		location.weather.current.metar.setDebugJson(weather);
		
		weather = myHost.loadWeatherJson("forecastForPromo");
		// Uses the zone value read before the clock was pinned, while the current weather used
		// start.
		DebugWeatherUtil.adjustForecastDomStartTime(weather, timeZone);
		location.weather.forecast.setDebugJson(weather);
		
		location.getInfo().setName(myHost.localeInfo.getLocationName(6));

		location.requestDelta().all = true;
		location.apply();
		
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
}
