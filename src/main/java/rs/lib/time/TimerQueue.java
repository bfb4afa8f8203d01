package rs.lib.time;

import java.util.ArrayList;

/**
 * Runs TimerQueueEvents on its own clock, which moves only by tick(deltaMs), so paused ticks
 * pause the events too. Events due at the same time run in the order inserted.
 */
public class TimerQueue {
	static final long LATE_MS = 1000;

	private final ArrayList<TimerQueueEvent> myEvents = new ArrayList<>();
	private long myTimeMs = 0;

	public TimerQueueEvent insertEvent(TimerQueueEvent e) {
		e.dueMs = myTimeMs + e.delayMs;
		e.queue = this;
		int i = myEvents.size();
		while (i > 0 && myEvents.get(i - 1).dueMs > e.dueMs) i--;
		myEvents.add(i, e);
		return e;
	}

	public void removeEvent(TimerQueueEvent e) {
		myEvents.remove(e);
		if (e.queue == this) e.queue = null;
	}

	/**
	 * Moves the clock on and runs the events due by then. Events that these insert wait for the
	 * next tick, even with no delay.
	 */
	public void tick(long deltaMs) {
		myTimeMs += deltaMs;
		ArrayList<TimerQueueEvent> due = null;
		while (!myEvents.isEmpty() && myEvents.get(0).dueMs <= myTimeMs) {
			if (due == null) due = new ArrayList<>();
			due.add(myEvents.remove(0));
		}
		if (due == null) return;
		for (TimerQueueEvent e : due) {
			// an event may remove another one that is due in the same tick
			if (e.queue != this) continue;
			e.queue = null;
			e.run(myTimeMs - e.dueMs > LATE_MS);
		}
	}
}
