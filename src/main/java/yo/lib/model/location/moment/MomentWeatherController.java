package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;

/**
 * Picks the weather of the model's moment: the current weather while the moment is live, the
 * forecast interval that holds the moment otherwise. A moment outside the forecast takes the
 * current weather when it is past, and no weather when it is to come. A debug weather, while
 * set, stands for all of these; with a day limit, moments more than that many days after today
 * get no forecast.
 */
public class MomentWeatherController {
	private MomentModel myModel;
	private Weather myDebugWeather;
	/**
	 * Negative: no limit.
	 */
	private int myLimitedDaysCount = -1;
	/**
	 * Stands for the weather where there is none.
	 */
	private Weather myNoWeather;

	MomentWeatherController(MomentModel model) {
		myModel = model;
		myNoWeather = new Weather();
		myNoWeather.setSource("forecast");
		myNoWeather.apply();
	}

	/**
	 * Null returns to the loaded weather.
	 */
	public void setDebugWeather(Weather weather) {
		myDebugWeather = weather;
	}

	/**
	 * Days after today that get the forecast; negative lifts the limit.
	 */
	public void setLimitedDaysCount(int count) {
		myLimitedDaysCount = count;
	}

	/**
	 * Puts the picked weather into the model and applies the model when it is another one.
	 */
	public void apply() {
		if (!update()) return;
		myModel.requestDelta().weather = true;
		myModel.apply();
	}

	/**
	 * Sets the model's weather; true when it is another one than before.
	 */
	boolean update() {
		Weather weather = pick();
		if (weather == myModel.weather) return false;
		myModel.weather = weather;
		return true;
	}

	private Weather pick() {
		if (myDebugWeather != null) return myDebugWeather;
		Moment moment = myModel.moment;
		LocationWeather locationWeather = myModel.location.weather;
		if (moment.isLive()) return locationWeather.current.weather;
		Date gmt = moment.requestGmt();
		if (myLimitedDaysCount >= 0) {
			long days = TimeUtil.getDayDelta(moment.requestTodayDate(), moment.requestLocalTime());
			if (days > myLimitedDaysCount) return myNoWeather;
		}
		Weather weather = locationWeather.forecast.findWeatherForGmt(gmt);
		if (weather != null) return weather;
		if (!gmt.after(TimeUtil.createGmt())) return locationWeather.current.weather;
		return myNoWeather;
	}
}
