package yo.app.model;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The main screen's model: the location it shows and the moment seen there (time, weather, sun). Made and used on
 * the GL thread, where the location's changes arrive.
 */
public class AppModel {
	private Location myLocation;
	private MomentModel myMomentModel;
	private IThreadController myThreadController;

	/**
	 * The options change on the main thread, the settings' units among them: the moment's weather is shown again,
	 * in the units now selected.
	 */
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myMomentModel == null) return;
					myMomentModel.requestDelta().weather = true;
					myMomentModel.apply();
				}
			});
		}
	};

	public AppModel() {
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "app");
		myMomentModel = new MomentModel(myLocation, "app");
		myThreadController = RsThreadManager.getCurrentThreadController();
		Options.geti().onChange.add(onOptionsChange);
	}

	public void dispose() {
		Options.geti().onChange.remove(onOptionsChange);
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
