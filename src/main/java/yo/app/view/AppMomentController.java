package yo.app.view;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.app.App;

/**
 * Moves the main screen's moment through time: a swipe sets the time at once, going live slides the time back to
 * now in LIVE_TRANSITION_MS before the moment follows the clock again, and a live moment is brought up to the clock
 * every LIVE_TICK_MS. onLiveTransitionStateChange tells when the slide starts and ends. GL thread.
 */
public class AppMomentController {
	private static final long LIVE_TRANSITION_MS = 500;
	private static final long LIVE_TICK_MS = 60 * 1000;

	public Signal onLiveTransitionStateChange = new Signal();

	private App myApp;
	private boolean myIsLiveTransitionPending = false;
	private long myTransitionStartMs;
	private long myTransitionFromMs;
	private Timer myLiveTimer;

	private EventListener onTransitionTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Moment moment = getMoment();
			float phase = (System.currentTimeMillis() - myTransitionStartMs) / (float) LIVE_TRANSITION_MS;
			if (phase >= 1) {
				setLiveTransitionPending(false);
				moment.goLive();
				moment.apply();
				return;
			}
			// eases out: fast at first, slow as it reaches now
			float k = 1 - (1 - phase) * (1 - phase);
			long nowMs = TimeUtil.createLocalTime(moment.getTimeZone()).getTime();
			moment.setLocalTime(new Date(myTransitionFromMs + (long) ((nowMs - myTransitionFromMs) * k)));
			moment.apply();
		}
	};

	private EventListener onLiveTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Moment moment = getMoment();
			if (!moment.isLive()) return;
			moment.invalidateAll();
			moment.apply();
		}
	};

	public AppMomentController(App app) {
		myApp = app;
		myLiveTimer = new Timer(LIVE_TICK_MS);
		myLiveTimer.onTick.add(onLiveTick);
		myLiveTimer.start();
	}

	public void dispose() {
		setLiveTransitionPending(false);
		myLiveTimer.stop();
		myLiveTimer.onTick.remove(onLiveTick);
		myLiveTimer = null;
	}

	/**
	 * Slides the time back to now; nothing when the moment is live or already on its way.
	 */
	public void goLive() {
		if (getMoment().isLive() || myIsLiveTransitionPending) return;
		myTransitionStartMs = System.currentTimeMillis();
		myTransitionFromMs = getMoment().getLocalTimeMs();
		setLiveTransitionPending(true);
	}

	/**
	 * Shows the local time (ms) at once, ending a slide to now.
	 */
	public void setInstantLocalTimeMs(long timeMs) {
		setLiveTransitionPending(false);
		Moment moment = getMoment();
		moment.setLocalTime(new Date(timeMs));
		moment.apply();
	}

	public boolean isLiveTransitionPending() {
		return myIsLiveTransitionPending;
	}

	private void setLiveTransitionPending(boolean value) {
		if (myIsLiveTransitionPending == value) return;
		myIsLiveTransitionPending = value;
		if (value) myApp.glThreadController.getOnTickSignal().add(onTransitionTick);
		else myApp.glThreadController.getOnTickSignal().remove(onTransitionTick);
		onLiveTransitionStateChange.dispatch(null);
	}

	private Moment getMoment() {
		return myApp.getModel().getMomentModel().moment;
	}
}
