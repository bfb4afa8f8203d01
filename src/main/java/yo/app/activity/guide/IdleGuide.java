/*
 * Delays a guide's one-time launch() until the user has been idle for IDLE_DELAY. doStart()
 * creates the timer unless the fragment is paused, and every touch on the view resets and restarts
 * it. Pausing stops the timer and resuming restarts it from the beginning; once the tick has
 * fired, resume and touch no longer restart it.
 */
package yo.app.activity.guide;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

abstract public class IdleGuide extends Guide {

	private Timer myTimer;
	private static final long IDLE_DELAY = 5000;
	public Runnable runnable;
	/**
	 * Set before launch() so that resume or touch events after the tick never restart the timer.
	 */
	private boolean myIsLaunched;

	public IdleGuide(GuideController host) {
		super(host);
	}

	@Override
	protected void doDispose() {
	}

	@Override
	protected void doStart() {
		// When paused, creating the timer is left to doResume().
		if (getMobileFragment().isPaused()) return;
		myTimer = createTimer();
		myTimer.onTick.add(onTick);
		myTimer.start();
		
	}

	private final EventListener onTick = new EventListener () {

		@Override
		public void onEvent(Event e) {
			myIsLaunched = true;
			launch();
		}

	};

	protected abstract void launch();

	@Override
	protected void doPause() {
		if (myTimer == null) return;
		myTimer.stop();
	}

	@Override
	protected void doResume() {
		if (myIsLaunched) return;
		
		if (myTimer == null) {
			myTimer = createTimer();
			myTimer.onTick.add(onTick);
			myTimer.start();
		}
		else {
			myTimer.reset();
			myTimer.start();
		}
	}

	private Timer createTimer() {
		return new Timer(IDLE_DELAY, 1);
	}
	
	@Override
	protected void doFinish() {
		// Finishing before any timer exists, for example while paused, just returns.
		if (myTimer == null) return;
		myTimer.stop();
		myTimer.onTick.remove(onTick);
		myTimer = null;
	}
	
	@Override
	protected void doViewTouch() {
		if (myIsLaunched) return;
		if (myTimer == null) {
			// Beta builds throw to surface this state; other builds ignore the touch.
			if (D.beta) {
				throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + myIsDisposing + ", myIsCancelled=" + myIsCancelled + ", myIsRunning=" + myIsRunning);
			}
			return;
		}
		myTimer.reset();
		myTimer.start();
	}
}
