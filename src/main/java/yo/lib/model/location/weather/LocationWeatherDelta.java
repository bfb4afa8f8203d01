package yo.lib.model.location.weather;

/**
 * What changed in a location's weather.
 */
public class LocationWeatherDelta {
	public boolean all = false;
}
