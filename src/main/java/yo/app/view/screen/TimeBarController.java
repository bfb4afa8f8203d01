package yo.app.view.screen;

import rs.lib.DeviceProfile;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;

import yo.app.App;
import yo.lib.ui.timeBar.TimeBar;

/**
 * Puts the time bar into the HUD; a tap (not a drag) on the bar shows the tapped hour of the day it shows. GL thread.
 */
public class TimeBarController {
	private static final long HOUR_MS = 60 * 60 * 1000L;
	/**
	 * The bar's margin on each side before its first and after its last hour, in dp (as TimeBar lays its hours).
	 */
	private static final float SIDE_MARGIN = 16;

	private App myApp;
	private TimeBar myView;
	private final Point myTempPoint = new Point();
	private float myDownX;

	private EventListener onViewMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsMotionEvent e = (RsMotionEvent) event;
			if (e.isDown()) {
				myDownX = e.getX();
				return;
			}
			// a drag across the bar moves the time as a swipe on the stage does, not as a tap
			if (!e.isUp() || !myView.isHit() || Math.abs(e.getX() - myDownX) > DeviceProfile.dragThreshold) return;
			myTempPoint.x = e.getX();
			myTempPoint.y = e.getY();
			DisplayUtil.globalToLocal(myView, myTempPoint, myTempPoint);
			float margin = SIDE_MARGIN * myView.stage.getUiManager().dpiScale;
			float share = (myTempPoint.x - margin) / (myView.getWidth() - 2 * margin);
			float hour = 24 * Math.max(0, Math.min(1, share));
			Moment moment = myApp.getModel().getMomentModel().moment;
			long dayMs = TimeUtil.getDateMs(moment.requestLocalTime());
			myApp.getView().screen.getStageTouchController().stop();
			myApp.getMomentController().setInstantLocalTimeMs(dayMs + (long) (hour * HOUR_MS));
		}
	};

	public TimeBarController(App app) {
		myApp = app;
	}

	public void dispose() {
		if (myView == null) return;
		myView.onMotion.remove(onViewMotion);
		myView.dispose();
		myView = null;
	}

	public TimeBar requestView() {
		if (myView == null) {
			myView = new TimeBar(myApp.getModel().getMomentModel());
			myView.setInteractive(true);
			myView.onMotion.add(onViewMotion);
		}
		return myView;
	}

	public TimeBar getView() {
		return myView;
	}
}
