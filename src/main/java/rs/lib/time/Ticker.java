package rs.lib.time;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

/**
 * The frame clock of a stage: from creation until dispose it ticks every FRAME_MS on the thread
 * that created it, moves its TimerQueue on and dispatches onTick. lastDeltaMs is the real time
 * since the previous tick.
 */
public class Ticker {
	/**
	 * One frame at the renderer's default 50 fps.
	 */
	private static final long FRAME_MS = 20;

	public Signal onTick = new Signal();
	public long lastDeltaMs = 0;

	private final TimerQueue myQueue = new TimerQueue();
	private Timer myTimer;
	private long myLastTickMs;

	private EventListener onTimerTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long now = System.currentTimeMillis();
			lastDeltaMs = now - myLastTickMs;
			myLastTickMs = now;
			myQueue.tick(lastDeltaMs);
			onTick.dispatch(new Event("tick"));
		}
	};

	public Ticker() {
		myLastTickMs = System.currentTimeMillis();
		myTimer = new Timer(FRAME_MS);
		myTimer.onTick.add(onTimerTick);
		myTimer.start();
	}

	public TimerQueue getQueue() {
		return myQueue;
	}

	public void dispose() {
		myTimer.stop();
		myTimer.onTick.remove(onTimerTick);
		myTimer = null;
	}
}
