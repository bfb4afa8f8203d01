package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A piece of behaviour that runs from start() until it finishes by itself (finish()) or is
 * cancelled. On finish it calls onFinishCallback, then dispatches onFinishSignal with a
 * ScriptEvent. A finished script may be started again. Subclasses override the do* hooks.
 */
public class Script {

	public interface Callback {
		void onEvent(Script script);
	}

	public static class ScriptEvent extends Event {
		public Script script;

		public ScriptEvent(String type, Script script) {
			super(type);
			this.script = script;
		}
	}

	public Callback onFinishCallback;
	public Signal onFinishSignal = new Signal();

	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsPlay = true;
	private Script mySubScript;

	public void start() {
		myIsRunning = true;
		myIsCancelled = false;
		doStart();
	}

	protected void doStart() {
	}

	/**
	 * Finishes a running script with isCancelled() true; the flag is set before the finish hooks
	 * and listeners run.
	 */
	public void cancel() {
		if (!myIsRunning) return;
		myIsCancelled = true;
		finish();
	}

	public void finish() {
		if (!myIsRunning) return;
		myIsRunning = false;
		if (mySubScript != null) {
			Script subScript = mySubScript;
			mySubScript = null;
			if (subScript.isRunning()) subScript.cancel();
		}
		doFinish();
		if (onFinishCallback != null) onFinishCallback.onEvent(this);
		onFinishSignal.dispatch(new ScriptEvent("finish", this));
	}

	protected void doFinish() {
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	/**
	 * Pauses or resumes the script; kept across starts, so it may be set before start().
	 */
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (mySubScript != null && mySubScript.isRunning()) mySubScript.setPlay(value);
		doPlay(value);
	}

	protected void doPlay(boolean value) {
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Starts a script as a part of this one: it pauses and resumes with this one, and is
	 * cancelled if still running when this one finishes.
	 */
	protected void runSubScript(Script script) {
		mySubScript = script;
		script.setPlay(myIsPlay);
		script.start();
	}
}
