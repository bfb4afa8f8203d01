package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationManager;

/**
 * Leads a first launch without a home location to the search: the header's location button ("Tap to search for a
 * location") is highlighted until the search has found a home, which finishes the guide.
 */
public class InitialLocationSearchGuide extends Guide {

	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (getLocationManager().getHomeId() != null) finish();
		}
	};

	public InitialLocationSearchGuide(GuideController host) {
		super(host);
	}

	@Override
	protected void doStart() {
		getLocationManager().onChange.add(onLocationManagerChange);
		getApp().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				// the guide may be torn down before this runs
				if (isDestroyRequested() || !myIsRunning) return;
				getApp().getView().screen.getHeaderController().getLocationButtonController().enterInitialLocationSearchState();
			}
		});
	}

	@Override
	protected void doFinish() {
		getLocationManager().onChange.remove(onLocationManagerChange);
	}

	private LocationManager getLocationManager() {
		return Host.geti().getModel().getLocationManager();
	}
}
