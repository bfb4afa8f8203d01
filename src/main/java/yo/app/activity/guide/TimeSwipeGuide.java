/*
 * Starts the time-swipe tutorial on the mobile fragment, either at once when instant is set or
 * after a RESTART_DELAY timer runs out. Pausing stops the timer, and resuming restarts it from
 * zero until the tutorial has launched. The guide logs begin and complete analytics events and
 * finishes early when the options report the tutorial as complete.
 */
package yo.app.activity.guide;

import android.os.Bundle;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;

public class TimeSwipeGuide extends Guide {
	/**
	 * How much time to wait to start if left without finger touch. Once the tutorial is launched, the timer is not restarted.
	 */
	private static final long RESTART_DELAY = 5000;
	private boolean myIsLaunched;

	public TimeSwipeGuide(GuideController c) {
		super(c);
		myTimer.onTick.add(this.onTick);
	}
	
	/**
	 * Instantly launches the swipe tutorial, no delay.
	 */
	public boolean instant = false;
	private Exception myLastDisposeException;

	@Override
	protected void doDispose() {
		// A second dispose throws, carrying the stack trace recorded by the first call so both
		// call sites show up.
		if (myLastDisposeException != null) {
			throw new RuntimeException("second dispose\nlastDisposeException...\n" + RsUtil.formatStackTrace(myLastDisposeException));
		}
		
		myTimer.stop();
		myTimer.onTick.remove(this.onTick);
		myTimer = null;
		// Kept only to mark that dispose has run and where it was called from.
		myLastDisposeException = new Exception();
	}
	
	@Override
	protected void doStart() {
		Bundle params = new Bundle();
		Host.geti().firebaseAnalytics.logEvent("tutorial_begin", params);
		
		Options.geti().onChange.add(this.onOptionsChange);
		
		if (instant) {
			launch();
		} else {
			// The delay is not counted while the fragment is paused; doResume starts the timer
			// when it resumes.
			if (!getMobileFragment().isPaused()) myTimer.start();
		}
	}
	
	@Override
	protected void doFinish() {
		Bundle params = new Bundle();
		Host.geti().firebaseAnalytics.logEvent("tutorial_complete", params);
		
		Options.geti().onChange.remove(this.onOptionsChange);
		myTimer.stop();
	}
	
	@Override
	protected void doPause () {
		myTimer.stop();
	}

	@Override
	protected void doResume () {
		// After launch the tutorial is already running, so the delay is not restarted.
		if (!myIsLaunched) {
			myTimer.reset();
			myTimer.start();
		}
	}
	
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (OptionsGeneral.isTutorialComplete()) {
				finish();
			}
		}
	};
	
	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			launch();
		}
	};
	
	/**
	 * Field initializers run before the constructor body, so this timer exists when the
	 * constructor attaches onTick.
	 */
	private Timer myTimer = new Timer(RESTART_DELAY, 1);
	
	private void launch () {
		myIsLaunched = true;
		getMobileFragment().startTimeSwipeTutorial();
	}

}
