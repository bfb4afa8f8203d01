package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Dispatches onTick every delay ms, repeatCount times (0 is without end), and then stops. It runs
 * on the thread that starts it: through that thread's controller, else its Looper, else the main
 * thread. stop() keeps the count of ticks, so a later start() goes on; reset() also clears it. A
 * timer that has ticked all its times starts over on start().
 */
public class Timer {
	public Signal onTick = new Signal();

	private long myDelay;
	private int myRepeatCount;
	private int myCount = 0;
	private boolean myIsRunning = false;
	private boolean myIsPlay = true;
	/**
	 * Grows whenever pending ticks must be dropped, so a scheduled tick of an older run does
	 * nothing.
	 */
	private int myRunId = 0;
	private IThreadController myThreadController;
	private Handler myHandler;

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
	}

	public void start() {
		if (myIsRunning) return;
		if (myRepeatCount != 0 && myCount >= myRepeatCount) myCount = 0;
		myIsRunning = true;
		myThreadController = RsThreadManager.getCurrentThreadController();
		if (myThreadController == null) {
			Looper looper = Looper.myLooper();
			myHandler = looper != null ? new Handler(looper) : RsSystemContext.geti().getHandler();
		}
		if (myIsPlay) schedule();
	}

	public void stop() {
		myIsRunning = false;
		myRunId++;
	}

	public void reset() {
		stop();
		myCount = 0;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * Pauses or resumes a running timer; a paused one keeps running but does not tick. Resuming
	 * waits a whole delay again.
	 */
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		myRunId++;
		if (myIsPlay && myIsRunning) schedule();
	}

	public long getDelay() {
		return myDelay;
	}

	/**
	 * Takes effect from the next tick on.
	 */
	public void setDelay(long delay) {
		myDelay = delay;
	}

	private void schedule() {
		final int runId = myRunId;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (runId == myRunId) tick();
			}
		};
		if (myThreadController != null) {
			myThreadController.postDelayed(runnable, myDelay);
		}
		else {
			myHandler.postDelayed(runnable, myDelay);
		}
	}

	private void tick() {
		myCount++;
		// The last tick stops the timer before listeners run, so they may start it again.
		boolean isLast = myRepeatCount != 0 && myCount >= myRepeatCount;
		if (isLast) stop();
		int runId = myRunId;
		Event e = new Event("tick");
		e.setTarget(this);
		onTick.dispatch(e);
		// Listeners that stop, pause or restart the timer have moved myRunId on.
		if (!isLast && runId == myRunId) schedule();
	}
}
