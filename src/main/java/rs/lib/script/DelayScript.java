package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

/**
 * Finishes once its delay has passed in ticks of its Ticker while playing; a paused stretch does
 * not count.
 */
public class DelayScript extends Script {
	private long myDelay;
	private long myPassedMs;
	private Ticker myTicker;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (!myIsPlay) return;
			myPassedMs += myTicker.lastDeltaMs;
			if (myPassedMs >= myDelay) finish();
		}
	};

	public DelayScript(long delay) {
		myDelay = delay;
	}

	public void setDelay(long delay) {
		myDelay = delay;
	}

	public void setTicker(Ticker ticker) {
		myTicker = ticker;
	}

	@Override
	protected void doStart() {
		myPassedMs = 0;
		myTicker.onTick.add(onTick);
	}

	@Override
	protected void doFinish() {
		myTicker.onTick.remove(onTick);
	}
}
