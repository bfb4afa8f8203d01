/*
 * Base lifecycle for one on-screen guide. start() subscribes to the activity's pause and resume
 * signals and to touches on the GL view, then calls the doStart() hook. finish() removes those
 * subscriptions, calls doFinish() and dispatches onFinsih. cancel() marks the guide cancelled
 * before finishing, and dispose() runs only once, cancelling a still-running guide before
 * doDispose().
 */
package yo.app.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.app.App;
import yo.app.activity.MainActivity;
import yo.app.activity.MobileFragment;

public class Guide {

	private final GuideController myHost;
	protected boolean myIsDisposing;
	protected boolean myIsRunning;
	protected boolean myIsCancelled;

	public Guide(GuideController host) {
		myHost = host;
	}

	final public void dispose() {
		// The flag is never reset, so later calls return at once.
		if (myIsDisposing) return;
		myIsDisposing = true;
		boolean isRunning = myIsRunning;
		if (isRunning) {
			// Cancelling dispatches onFinsih, so its listeners see isCancelled() as true.
			cancel();
		}
		doDispose();
	}
	
	protected void doDispose() {
		
	}

	final public void start() {
		myIsRunning = true;
		getMainActivity().onPauseSignal.add(onPause);
		getMainActivity().onResumeSignal.add(onResume);
		getMobileFragment().getApp().getView().glView.onTouch.add(onViewTouch);
		doStart();
	}

	protected void doStart() {
		
	}

	public void cancel() {
		myIsCancelled = true;
		finish();
	}
	
	public void finish() {
		myIsRunning = false;
		// Subscriptions are removed before onFinsih fires, so no pause, resume or touch hook runs
		// after finishing. A listener that disposes the guide therefore finds it no longer
		// running, and dispose() does not cancel it again.
		getMainActivity().onPauseSignal.remove(onPause);
		getMainActivity().onResumeSignal.remove(onResume);
		getMobileFragment().getApp().getView().glView.onTouch.remove(onViewTouch);
		doFinish();
		
		onFinsih.dispatch(null);
	}
	
	protected void doFinish() {
	}
	
	public Signal onFinsih = new Signal();
	
	protected void doPause() {
		
	}

	protected void doResume() {
		
	}
	
	/**
	 * Kept as fields so finish() can remove the same instances that start() added.
	 */
	private EventListener onPause = new EventListener () {

		@Override
		public void onEvent(Event e) {
			doPause();
		}

	};

	private EventListener onResume = new EventListener () {

		@Override
		public void onEvent(Event e) {
			doResume();
		}

	};

	protected void doViewTouch() {
		
	}

	private EventListener onViewTouch = new EventListener () {

		@Override
		public void onEvent(Event e) {
			doViewTouch();
		}

	};
	

	protected MobileFragment getMobileFragment() {
		return myHost.getMobileFragment();
	}

	protected MainActivity getMainActivity() {
		return getMobileFragment().getMainActivity();
	}

	protected App getApp() {
		return getMobileFragment().getApp();
	}
	
	protected boolean isDestroyRequested() {
		return getMobileFragment().isDestroyRequested();
	}
	

	public boolean isCancelled() {
		return myIsCancelled;
	}
	
}
