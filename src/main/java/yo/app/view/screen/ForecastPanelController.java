package yo.app.view.screen;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.host.Host;
import yo.host.model.LicenseManager;

/**
 * Puts the forecast panel into the HUD: the days it shows follow the licence's forecast length, and a tapped day
 * shows on the screen (at DAY_REAL_HOUR, the hour the moment shows a day picked as a whole at). GL thread, but for
 * the licence's changes, which come on the main thread.
 */
public class ForecastPanelController {
	private static final long DAY_REAL_HOUR_MS = 15 * 60 * 60 * 1000L;

	private App myApp;
	private ForecastPanel myView;

	private EventListener onDaySelect = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Date day = (Date) e.getTarget();
			myApp.getView().screen.getStageTouchController().stop();
			myApp.getMomentController().setInstantLocalTimeMs(day.getTime() + DAY_REAL_HOUR_MS);
		}
	};

	private EventListener onLicenseChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			final ForecastPanel view = myView;
			if (view == null) return;
			final int limit = getLicenseManager().getLimitedDaysCount();
			myApp.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (!view.isDisposed()) view.setDayCountLimit(limit);
				}
			});
		}
	};

	public ForecastPanelController(App app) {
		myApp = app;
		getLicenseManager().onChange.add(onLicenseChange);
	}

	public void dispose() {
		getLicenseManager().onChange.remove(onLicenseChange);
		if (myView == null) return;
		myView.onDaySelect.remove(onDaySelect);
		myView.dispose();
		myView = null;
	}

	public ForecastPanel requestView() {
		if (myView == null) {
			myView = new ForecastPanel(myApp.getModel().getMomentModel());
			myView.setDayCountLimit(getLicenseManager().getLimitedDaysCount());
			myView.onDaySelect.add(onDaySelect);
		}
		return myView;
	}

	public ForecastPanel getView() {
		return myView;
	}

	private LicenseManager getLicenseManager() {
		return Host.geti().getModel().getLicenseManager();
	}
}
