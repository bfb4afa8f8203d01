package yo.lib.model.location.weather;

import yo.lib.model.location.Location;
import yo.lib.model.weather.model.Weather;

/**
 * A location's current weather; it comes from the server's current (METAR based) weather.
 */
public class CurrentWeather {
	public MetarCurrentWeather metar;
	public Weather weather;

	public CurrentWeather(Location location) {
		metar = new MetarCurrentWeather(location);
		weather = metar.getWeather();
	}

	public void reload(boolean force) {
		metar.reload(force);
	}

	public void setAutoUpdate(boolean value) {
		metar.getAutoUpdater().setEnabled(value);
	}

	void onLocationChange() {
		metar.onLocationChange();
	}

	void dispose() {
		metar.dispose();
	}
}
