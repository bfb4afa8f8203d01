package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * A script that ticks on its own Timer, every DEFAULT_DELAY ms unless getTimer().setDelay says
 * otherwise, while it runs and plays. Subclasses override doTick(Event) or doTick(float).
 */
public class TimerScript extends Script {
	private static final long DEFAULT_DELAY = 40;

	protected Timer myTimer = new Timer(DEFAULT_DELAY);
	/**
	 * The time of the last tick in ms.
	 */
	protected long myLastTimer;

	private EventListener onTimerTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			doTick(e);
		}
	};

	public TimerScript() {
		myTimer.onTick.add(onTimerTick);
	}

	public Timer getTimer() {
		return myTimer;
	}

	/**
	 * The timer runs before doStart, so a script may finish inside doStart.
	 */
	@Override
	public void start() {
		myLastTimer = System.currentTimeMillis();
		myTimer.setPlay(isPlay());
		myTimer.reset();
		myTimer.start();
		super.start();
	}

	@Override
	public void finish() {
		if (!myIsRunning) return;
		myTimer.stop();
		super.finish();
	}

	@Override
	protected void doPlay(boolean value) {
		// a paused stretch does not count as tick time
		if (value) myLastTimer = System.currentTimeMillis();
		myTimer.setPlay(value);
	}

	/**
	 * Passes the real ms since the previous tick to doTick(float).
	 */
	protected void doTick(Event e) {
		long now = System.currentTimeMillis();
		float deltaMs = now - myLastTimer;
		myLastTimer = now;
		doTick(deltaMs);
	}

	protected void doTick(float deltaMs) {
	}
}
