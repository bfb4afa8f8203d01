package yo.lib.ui.weather;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;

/**
 * Picks the weather icon for a weather: first its weather id (the clouds, "clear" to "overcast",
 * or the precipitation with its intensity, "lightRain" to "heavySnow"), then the icon index of
 * that id by day or night, in the frame order of WeatherIcon (the drawables weather01... follow
 * it too). -1 stands for no weather at all, WeatherIcon.UNSUPPORTED for a weather that no icon
 * shows.
 */
public class WeatherIconPicker {

	public int pickForDayTime(Weather weather, boolean isNight) {
		return convertForDayTime(pickWeatherId(weather), isNight);
	}

	/**
	 * Null without weather. Precipitation wins over the clouds; snow is "snow", any other kind of
	 * precipitation falls as rain.
	 */
	public String pickWeatherId(Weather weather) {
		if (weather == null || !weather.have) return null;
		Precipitation precipitation = weather.sky.precipitation;
		if (precipitation.have()) {
			String kind = "snow".equals(precipitation.mode) ? "snow" : "rain";
			if ("light".equals(precipitation.intensity)) return "light" + capitalize(kind);
			if ("heavy".equals(precipitation.intensity)) return "heavy" + capitalize(kind);
			return kind;
		}
		String clouds = weather.sky.clouds.getValue();
		if (clouds == null) return "unsupported";
		return clouds;
	}

	/**
	 * -1 for a null id; the clear to mostly cloudy skies have a night icon of their own.
	 */
	public int convertForDayTime(String weatherId, boolean isNight) {
		if (weatherId == null) return -1;
		if ("clear".equals(weatherId)) return isNight ? WeatherIcon.CLEAR_NIGHT : WeatherIcon.CLEAR;
		if ("fair".equals(weatherId)) return isNight ? WeatherIcon.FAIR_NIGHT : WeatherIcon.FAIR;
		if ("partlyCloudy".equals(weatherId)) return isNight ? WeatherIcon.PARTLY_CLOUDY_NIGHT : WeatherIcon.PARTLY_CLOUDY;
		if ("mostlyCloudy".equals(weatherId)) return isNight ? WeatherIcon.MOSTLY_CLOUDY_NIGHT : WeatherIcon.MOSTLY_CLOUDY;
		if ("overcast".equals(weatherId)) return WeatherIcon.OVERCAST;
		if ("lightRain".equals(weatherId)) return WeatherIcon.LIGHT_RAIN;
		if ("rain".equals(weatherId)) return WeatherIcon.RAIN;
		if ("heavyRain".equals(weatherId)) return WeatherIcon.HEAVY_RAIN;
		if ("lightSnow".equals(weatherId)) return WeatherIcon.LIGHT_SNOW;
		if ("snow".equals(weatherId)) return WeatherIcon.SNOW;
		if ("heavySnow".equals(weatherId)) return WeatherIcon.HEAVY_SNOW;
		return WeatherIcon.UNSUPPORTED;
	}

	private static String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
