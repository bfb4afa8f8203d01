/*
 * Supplies the moment, location and weather icon picker that TimeBarController reads on every
 * update.
 */
package yo.widget.forecast;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

public interface TimerBarModelAdapter {
	MomentModel getMomentModel();
	Location getLocation();
	WeatherIconPicker getWeatherIconPicker();
}
