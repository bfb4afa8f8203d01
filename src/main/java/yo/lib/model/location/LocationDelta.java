package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since its last apply().
 */
public class LocationDelta {
	public boolean all = false;
	public boolean home = false;
	public boolean info = false;
	public boolean switched = false;
	public LocationWeatherDelta weather;
}
