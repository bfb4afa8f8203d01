/*
 * Supplies the location, moment model and time bar controller that ForecastController renders
 * from.
 */
package yo.widget.forecast;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public interface ForecastModelAdapter {
	public Location getLocation();

	public MomentModel getMomentModel();

	public TimeBarController getTimeBarController();
}
