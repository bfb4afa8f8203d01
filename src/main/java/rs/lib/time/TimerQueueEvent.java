package rs.lib.time;

/**
 * Work that a TimerQueue runs once, delayMs after it was inserted.
 */
public abstract class TimerQueueEvent {
	final long delayMs;
	/**
	 * The queue time at which it is due; set on insert.
	 */
	long dueMs;
	/**
	 * The queue that holds it, null once it ran or was removed.
	 */
	TimerQueue queue;

	public TimerQueueEvent(long delayMs) {
		this.delayMs = delayMs;
	}

	/**
	 * @param late true when the queue reached the event more than TimerQueue.LATE_MS after it was
	 * due, as after a long pause of its ticks.
	 */
	public abstract void run(boolean late);
}
