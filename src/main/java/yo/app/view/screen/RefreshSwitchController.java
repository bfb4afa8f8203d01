/*
 * Drives a pull-to-refresh control: as the user drags down on the stage, the RefreshSwitch view
 * follows the finger, fades in and rotates, and releasing past ACTION_DISTANCE requests a weather
 * update. Swipe signals from the screen's StageTouchController set myYShift and myDistance.
 * updateTarget moves the view to the base position plus that shift, and reflectDistnaceInView maps
 * distance to alpha and rotation. requestView must create the view before any swipe progress
 * arrives, setBaseLocation positions it, and dispose removes the swipe listeners.
 */
package yo.app.view.screen;

import android.util.DisplayMetrics;

import com.google.android.gms.analytics.b_2;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.animator.Animator;
import rs.lib.animator.AnimatorListenerAdapter;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.MathUtil;

import yo.app.view.StageTouchController;
import yo.host.Host;

public class RefreshSwitchController {
	private AppScreen myHost;
	private RefreshSwitch myView;
	
	/**
	 * Target and base start as NaN, and NaN never compares equal, so the first setBaseLocation and
	 * updateTarget calls always get past their early-return checks.
	 */
	private float myTargetY = Float.NaN;
	private float myTargetX = Float.NaN;
	private float myBaseX = Float.NaN;
	private float myBaseY = Float.NaN;
	private float myYShift = 0;
	private ObjectAnimator myYAnimator;
	private float myDistance = Float.NaN;
	/**
	 * Drag distance in pixels divided by display density; releasing only triggers the action when
	 * the distance is strictly greater than this.
	 */
	private static final float ACTION_DISTANCE = 60;
	
	private Animator.AnimatorListener yAnimatorListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd(Animator animator) {
			myHost.getApp().glThreadController.getOnTickSignal().remove(alphaTick);
		}
		
	};
	
	/**
	 * Runs on every GL tick while the y animation plays, recomputing distance from the view's own
	 * offset below myBaseY so fade and rotation follow the animated position rather than the
	 * finger; yAnimatorListener removes it when the animation ends.
	 */
	private EventListener alphaTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			float y = myView.getY();
			float v = Math.max(0, y - myBaseY);
			DisplayMetrics displayMetrics = myHost.getApp().getContext().getResources().getDisplayMetrics();
			float distance = v / displayMetrics.density;
			reflectDistnaceInView(distance);
		}
	};
	
	public RefreshSwitchController (AppScreen host) {
		myHost = host;
		D.logLiveButton("RefreshSwitchController()");
		StageTouchController controller = getStageTouchController();
		controller.onVerticalSwipeStart.add(onVerticalSwipeStart);
		controller.onVerticalSwipeProgress.add(onVerticalSwipeProgress);	
		controller.onVerticalSwipeEnd.add(onVerticalSwipeEnd);
	}
	
	public void dispose () {
		StageTouchController controller = getStageTouchController();
		controller.onVerticalSwipeStart.remove(onVerticalSwipeStart);
		controller.onVerticalSwipeProgress.remove(onVerticalSwipeProgress);	
		controller.onVerticalSwipeEnd.remove(onVerticalSwipeEnd);
	}
	
	public void setBaseLocation (float x, float y) {
		if (myBaseX == x && myBaseY == y) return;
		myBaseX = x;
		myBaseY = y;
		updateTarget();
	}
	
	private void updateTarget () {
		float x = myBaseX;
		float y = myBaseY + myYShift;
		
		if (x == myTargetX && myTargetY == y) return;
		
		myTargetX = x;
		myTargetY = y;
		// While the finger is still dragging, or the view is fully transparent, the view jumps
		// straight to the target so it tracks the touch without lag.
		if (getStageTouchController().isVerticalDragged() || myView.getAlpha() == 0) {
			myView.setX(myTargetX);
			myView.setY(myTargetY);
			return;
		}
		if (myYAnimator == null) {
			ObjectAnimator yAni = ObjectAnimator.ofFloat(myView, "y");
			yAni.setDuration(400);
			myYAnimator = yAni;
			myYAnimator.addListener(yAnimatorListener);
		}
		
		// A single animator is reused: its end value is replaced and any running animation
		// cancelled before restarting, so a new target always animates from the current y over 400
		// ms.
		myYAnimator.setFloatValues(myTargetY);
		if (myYAnimator.isRunning()) {
			myYAnimator.cancel();
		}
		myYAnimator.start();
		myHost.getApp().glThreadController.getOnTickSignal().add(alphaTick);
	}
	
	protected void reflectDistnaceInView (float distance) {
		float alpha = MathUtil.linearReflection(distance, 5, 60, 0, 1);
		myView.setAlpha(alpha);
		float iconAlpha = MathUtil.linearReflection(distance, 5, 60, 0, 0.7f);
		// Beyond 60 the icon alpha jumps from its 0.7 ceiling to full, marking that releasing now
		// will trigger the action.
		if (distance > 60) {
			iconAlpha = 1;
		}
		float baseIconAlpha = myView.stage.getUiManager().getSchemeFloat("alpha");
		myView.icon.setAlpha(iconAlpha * baseIconAlpha);
		// Rotation grows linearly at half a turn per 60 units: distance 30 gives PI/2, and 60
		// gives PI.
		float angle = (float)(distance * Math.PI / 60);
		myView.setRotation(angle);
	}
	
	public RsControl requestView () {
		D.logLiveButton("RefreshSwitchController.requestView()");
		if (myView == null) {
			myView = new RefreshSwitch();
			myView.init();
		}
		return myView;
	}
	
	private StageTouchController getStageTouchController () {
		return myHost.getApp().getView().screen.getStageTouchController();
	}

	private EventListener onVerticalSwipeStart = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("onVerticalSwipeStart()");
		}
		
	};

	private EventListener onVerticalSwipeEnd = new EventListener() {

		@Override
		public void onEvent(Event event) {
			D.p("onVerticalSwipeEnd()");
			// Resetting the shift sends the view back toward its base; the action check then uses
			// the distance left by the last progress event.
			myYShift = 0;
			updateTarget();
			if (myDistance > ACTION_DISTANCE) {
				action();
			}
		}
		
	};

	private EventListener onVerticalSwipeProgress = new EventListener() {

		@Override
		public void onEvent(Event event) {
			RsMotionEvent me = (RsMotionEvent)event;
			D.logLiveButton("RefreshSwitchController.onVerticalSwipeProgress(), myView=" + myView);
			// Progress arriving before requestView has created the view is treated as fatal and
			// throws, including the accumulated log.
			if (myView == null) {
				throw new RuntimeException("RefreshSwitch view is not created, because AppScreen.doLayout() has not been executed, log..." + D.liveButtonLog);
			}
			Point downPoint = getStageTouchController().getDragTouchPoint();
			float y = me.getY();
			// Only downward movement counts, and dragging above the touch point clamps to 0.
			// Pixels are divided by density, so 120 px at density 2 gives 60, which is not above
			// ACTION_DISTANCE.
			float v = Math.max(0, y - downPoint.y);
			DisplayMetrics displayMetrics = myHost.getApp().getContext().getResources().getDisplayMetrics();
			myDistance = v / displayMetrics.density;
			reflectDistnaceInView(myDistance);
			
			// The raw pixel offset, not the density-scaled distance, shifts the view, so it stays
			// under the finger.
			myYShift = v;
			updateTarget();
		}
		
	};

	private void action () {
		// The tracking report is queued onto the main thread controller, while updateWeather is
		// called at once on the current thread.
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				Host.geti().getTracker().a(new b_2.b_3()
				.a("Action")
				.b("updateWeather")
				.c("pull")
				.a()
				);
			}
		});
		myHost.getApp().updateWeather();
	}
}
