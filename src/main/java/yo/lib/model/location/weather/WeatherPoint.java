package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * One interval of the forecast, [start, end) in GMT, and the weather in it.
 */
public class WeatherPoint {
	private Date myStart;
	private Date myEnd;
	private Weather myWeather;
	WeatherPoint myNext;

	public WeatherPoint(Date start, Date end, Weather weather) {
		myStart = start;
		myEnd = end;
		myWeather = weather;
	}

	public Date getStart() {
		return myStart;
	}

	public Date getEnd() {
		return myEnd;
	}

	/**
	 * The following interval, null for the last one.
	 */
	public WeatherPoint getNext() {
		return myNext;
	}

	public Weather getWeather() {
		return myWeather;
	}
}
