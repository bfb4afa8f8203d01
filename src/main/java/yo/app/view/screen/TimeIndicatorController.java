package yo.app.view.screen;

import yo.lib.ui.TimeIndicator;

/**
 * Puts the moment's time indicator into the HUD of the screen. GL thread.
 */
public class TimeIndicatorController {
	private AppScreen myHost;
	private TimeIndicator myView;

	public TimeIndicatorController(AppScreen host) {
		myHost = host;
	}

	public void dispose() {
		if (myView == null) return;
		myView.dispose();
		myView = null;
	}

	public TimeIndicator requestView() {
		if (myView == null) myView = new TimeIndicator(myHost.getApp().getModel().getMomentModel());
		return myView;
	}

	public TimeIndicator getView() {
		return myView;
	}
}
