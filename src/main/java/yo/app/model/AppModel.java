package yo.app.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The main screen's model: the location it shows and the moment seen there (time, weather, sun). Made and used on
 * the GL thread, where the location's changes arrive.
 */
public class AppModel {
	private Location myLocation;
	private MomentModel myMomentModel;

	public AppModel() {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "app");
		myMomentModel = new MomentModel(myLocation, "app");
	}

	public void dispose() {
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	/**
	 * While on, the location's current weather and forecast reload as they age; off while the screen is stopped.
	 */
	public void setWeatherAutoUpdate(boolean value) {
		myLocation.weather.current.setAutoUpdate(value);
		myLocation.weather.forecast.setAutoUpdate(value);
	}
}
