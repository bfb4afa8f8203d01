/*
 * Turns the stage's raw motion events into gestures once start() has been called. A press that
 * moves beyond DeviceProfile.dragThreshold becomes a horizontal or vertical drag along its
 * dominant axis. Horizontal drags scrub the moment's local time with one finger or scroll the
 * landscape otherwise, and keep stepping through InertiaScrollHelper after release. Vertical drags
 * are only reported through the signals. A timer set to the platform double-tap timeout tells taps
 * apart: a second press inside it is a double touch that goes live on release, and a lone tap
 * fires the single-detach action when the timer ticks.
 */
package yo.app.view;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.thread.RsThreadManager;
import rs.lib.ui.InertiaScrollHelper;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.model.AppModel;
import yo.host.model.options.OptionsDebug;
import yo.lib.stage.landscape.Landscape;

public class StageTouchController {
	public Signal onHorizontalSwipeStart = new Signal();
	public Signal onHorizontalSwipeEnd = new Signal();
	
	public Signal onVerticalSwipeStart = new Signal();
	public Signal onVerticalSwipeProgress = new Signal();
	public Signal onVerticalSwipeEnd = new Signal();
	
	private boolean myIsPressed = false;
	private boolean myIsHorizontalDragged = false;
	private boolean myIsVerticalDragged = false;
	private boolean myIsDoubleTouch = false;
	private int myActivePointerId;
	/**
	 * Press point, then during a horizontal drag the x of the last step; null while nothing is
	 * pressed.
	 */
	private Point myDragTouchPoint;
	/**
	 * Set when a press comes while an earlier double touch or drag is still flagged; the next
	 * timer tick then clears it instead of firing the single-tap action.
	 */
	private boolean myIsTooManyTouches = false;
	private App myApp;

	private Timer myDetouchTimer;

	public boolean actionsEnabled = true;
	private InertiaScrollHelper myInertiaScrollHelper;

	private boolean myIsOneFingerDragging;

	private Stage myStage;

	public StageTouchController(App app, Stage stage)
	{
		myApp = app;
		myStage = stage;
		// Stage motion is only listened to after start(), so touches are ignored until then.
		myDetouchTimer = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
		myDetouchTimer.onTick.add(onDetouchTime);
		myInertiaScrollHelper = new InertiaScrollHelper();
		myInertiaScrollHelper.onStep.add(onInertiaScrollStep);
	}

	public void dispose()
	{
		// The app and its view must still exist, or this throws. The inertia helper is nulled, so
		// the controller must not be used afterwards.
		if (myApp == null) throw new RuntimeException("myApp is null");
		if (myApp.getView() == null) throw new RuntimeException("myApp.getView() is null");
		myStage.onMotion.remove(onStageTouch);
		myDetouchTimer.stop();
		myDetouchTimer.onTick.remove(onDetouchTime);
		myInertiaScrollHelper.onStep.remove(onInertiaScrollStep);
		myInertiaScrollHelper.dispose();
		myInertiaScrollHelper = null;

	}

	public void start()
	{
		D.logLiveButton("StageTouchController.start()");
		myStage.onMotion.add(onStageTouch);
	}

	private void onActionDown (RsMotionEvent e)
	{
		MotionEvent motionEvent = e.getMotionEvent();
		
		myIsPressed = true;
		int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
		float x = motionEvent.getX(pointerIndex);
		float y = motionEvent.getY(pointerIndex);
		myActivePointerId = motionEvent.getPointerId(0);
		myDragTouchPoint = new Point(x, y);
		myInertiaScrollHelper.stop();

		// Flags still set from the previous gesture mean too many touches, which cancels the
		// double touch. Otherwise the press is a double touch only while the timer from the last
		// press is still running.
		if (myIsDoubleTouch || myIsHorizontalDragged || myIsVerticalDragged ) {
			myIsTooManyTouches = true;
			myIsDoubleTouch = false;
		}
		else
			myIsDoubleTouch = myDetouchTimer.isRunning();

		// A double touch halts inertia and restarts the timer as the window for its release; a
		// plain press opens a new tap window and starts inertia tracking.
		if (myIsDoubleTouch) {
			stop();
			myDetouchTimer.reset();
			myDetouchTimer.start();
		}
        else {
			myDetouchTimer.reset();
			myDetouchTimer.start();
			myInertiaScrollHelper.touchBegin(e.getMotionEvent());
        }

	}


	private void onActionMove (RsMotionEvent e)
	{
		
		MotionEvent motionEvent = e.getMotionEvent();
		if (myIsDoubleTouch) return;

		if (myDragTouchPoint != null && !myIsHorizontalDragged && !myIsVerticalDragged)
		{
			int pointerIndex = motionEvent.findPointerIndex(myActivePointerId);
			if (pointerIndex < 0 || pointerIndex >= motionEvent.getPointerCount())
			{
				D.severeStackTrace("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + motionEvent.getPointerCount());
				return;
			}
			float x = 0, y = 0;
			try {
				x = motionEvent.getX(pointerIndex);
				y = motionEvent.getY(pointerIndex);
			} catch (Exception e2) {
				if (D.beta) throw new RuntimeException("2, unexpected pointer index, index=" + pointerIndex
						+ ", pointerCount=" + motionEvent.getPointerCount() + ", e2..." + "\n" + RsUtil.formatStackTrace(e2));
				return;
			}
			float dx = myDragTouchPoint.x - x;
			float dy = myDragTouchPoint.y - y;

			double distance = Math.sqrt(dx * dx + dy * dy);
			// Example: with a threshold of 20, dx = -30 and dy = 10 give a distance of about 31.6,
			// and |dx| > |dy| makes it horizontal. Only magnitudes count here.
			if (distance > DeviceProfile.dragThreshold) {
				if (Math.abs(dx) > Math.abs(dy))
					myIsHorizontalDragged = true;
				else
					myIsVerticalDragged = true;
			}

			if (myIsHorizontalDragged || myIsVerticalDragged )
			{
				// Once dragging, the tap timer is stopped so no single-tap action follows the
				// drag.
				myDetouchTimer.stop();
				// Only a single pointer with id 0 counts as one finger, which selects time
				// scrubbing in onStep.
				myIsOneFingerDragging = motionEvent.getPointerCount() == 1 && motionEvent.getPointerId(0) == 0;
				if (myIsHorizontalDragged) onHorizontalSwipeStart.dispatch(null);
				if (myIsVerticalDragged) onVerticalSwipeStart.dispatch(null);
			}
		}
		
		if (myIsHorizontalDragged) {
			int pointerIndex = motionEvent.findPointerIndex(myActivePointerId);
			if (pointerIndex < 0 || pointerIndex >= motionEvent.getPointerCount())
			{
				D.severeStackTrace("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + motionEvent.getPointerCount());
				return;
			}
			float x = 0;
			try {
				x = motionEvent.getX(pointerIndex);
			} catch (Exception e2) {
				if (D.beta) throw new RuntimeException("2, unexpected pointer index, index=" + pointerIndex
						+ ", pointerCount=" + motionEvent.getPointerCount() + ", e2..." + "\n" + RsUtil.formatStackTrace(e2));
				return;
			}
			// On the move that classified the drag, the point still holds the press x, so the
			// first step carries the whole distance so far; later steps are per-event deltas.
			float dx = x - myDragTouchPoint.x;
			myDragTouchPoint.x = x;
			onStep(dx);

			myInertiaScrollHelper.touchDrag(motionEvent);
		}

		if (myIsVerticalDragged)
		{
			onVerticalSwipeProgress.dispatch(e);
		}
	}
	
	private void onActionUp (RsMotionEvent e)
	{
		myIsPressed = false;
		myDragTouchPoint = null;
		
		if (myIsHorizontalDragged) 
		{
			// Inertia keeps stepping after release through onInertiaScrollStep, and the next press
			// stops it.
			myInertiaScrollHelper.start();
			onHorizontalSwipeEnd.dispatch(null);
			myIsHorizontalDragged = false;
		}

		if (myIsVerticalDragged) {
			myIsVerticalDragged = false;
			onVerticalSwipeEnd.dispatch(null);
		}

		// A double touch acts only when released before the restarted timer runs out; a longer
		// hold does nothing.
		if (myIsDoubleTouch) 
		{
			if (myDetouchTimer.isRunning()) {
				
				myDetouchTimer.stop();
				onDoubleTouch();
			}
			
			myIsDoubleTouch = false;
		}
	}
	
	private void testTouchPoint (RsMotionEvent e)
	{
		Landscape landscapeSprite = myApp.getView().screen.yostage.getLandscape();
		PixelTransparencyImageHitCallback h = new PixelTransparencyImageHitCallback();
		myStage.traverseHitImages(landscapeSprite, e.getX(), e.getY(), h);
	}

	private class PixelTransparencyImageHitCallback extends Stage.ImageHitCallback {
		public float maxAlpha = 0;

		@Override public void process (Sprite sprite, int x, int y) {
			int a = (int)sprite.readPixel(x, y);
			float alpha = (a >> 24)/255f;
			if (alpha > maxAlpha) {
				maxAlpha = alpha;
			}
		}
	}

	private void onActionPointerDown (RsMotionEvent e)
	{
		
	}
	
	private void onActionPointerUp(RsMotionEvent e)
	{
		MotionEvent motionEvent = e.getMotionEvent();
		int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
		if (myDragTouchPoint != null)
		{

			int pointerId = motionEvent.getPointerId(pointerIndex);
			if (myActivePointerId == pointerId && motionEvent.getPointerCount() != 0) {
				
				// The other pointer is index 1 when index 0 lifted and 0 otherwise. Rebasing the
				// drag point onto it keeps the next delta from jumping by the gap between fingers.
				int anotherPointerIndex = pointerIndex == 0 ? 1 : 0;
				myDragTouchPoint.x = motionEvent.getX(anotherPointerIndex);
				myDragTouchPoint.y = motionEvent.getY(anotherPointerIndex);
				myActivePointerId = motionEvent.getPointerId(anotherPointerIndex);
			}
		}
		
	}

	private EventListener onStageTouch = new EventListener() {
		public void onEvent (Event event) {
			RsMotionEvent re = (RsMotionEvent)event;
			switch(MotionEventCompat.getActionMasked(re.getMotionEvent())) 
			{
	    		case MotionEvent.ACTION_DOWN :
	    			onActionDown(re);
	    			break;
	    		case MotionEvent.ACTION_MOVE :
	                onActionMove(re);
	                break;
	         	case MotionEvent.ACTION_UP :
	         		onActionUp(re);
	         		break;
	         	case MotionEvent.ACTION_CANCEL :
	         		// A cancelled gesture ends its swipe like a release, but fires no touch action
	         		// and no inertia.
	         		myDetouchTimer.stop();
	         		myIsDoubleTouch = false;
	         		myIsTooManyTouches = false;
	         		onActionUp(re);
	         		// This comes after onActionUp because onActionUp starts inertia for a
	         		// horizontal drag.
	         		stop();
	         		break;
	         	case MotionEvent.ACTION_POINTER_DOWN :
	         		onActionPointerDown(re);
	         		break;
	         	case MotionEvent.ACTION_POINTER_UP :
	         		onActionPointerUp(re);
	         		break;

	    			
	    	}
		};
	};


	private EventListener onInertiaScrollStep = new EventListener() {
		@Override public void onEvent (Event event) {
			InertiaScrollHelper.InertiaEvent e = (InertiaScrollHelper.InertiaEvent)event;
			StageTouchController.this.onStep(e.dx);
		}
	};

	private EventListener onDetouchTime = new EventListener() {
		@Override public void onEvent (Event e) {
			// The tick is swallowed after too many touches; a tick while a finger is still down
			// does nothing either.
			if (myIsTooManyTouches) {
				myIsTooManyTouches = false;
				
			}
			else if (!myIsPressed) {
				StageTouchController.this.onSingleDetouch();
			}
		}
	};

	private void onDoubleTouch() {
		if (actionsEnabled)
			myApp.getMomentController().goLive();
	}

	/**
	 * Right-to-left layouts mirror the time direction. Deferred work on the current thread
	 * controller is applied after every step, inertia steps included.
	 */
	private void onStep(float dx) {
		if (myIsOneFingerDragging)
			stepTime(RsLocale.rtl ? -dx : dx);
		else
			stepViewScrollX(dx);
		RsThreadManager.getCurrentThreadController().getDeferrer().apply();

	}

	/**
	 * Pixels become inches via dpi, at 5 hours per inch, or at D.dragHoursPerInch in the
	 * virtual-reality debug mode when it is set. Example: 80 px at 160 dpi is 0.5 inch, so
	 * 18,000,000 ms times 0.5 moves local time 9,000,000 ms (2.5 hours) forward; negative dx moves
	 * it back. The float product is truncated into the long.
	 */
	private void stepTime(float dx) {
		AppModel model = myApp.getModel();

		float width = dx / DeviceProfile.dpi;

		long defaultHoursPerScreen = 5;

		long deltaMs = defaultHoursPerScreen*(long)3600000;
		
		if (OptionsDebug.isVirtualReality())
		{
			if (!Float.isNaN(D.dragHoursPerInch))
			{
				deltaMs = (long)(D.dragHoursPerInch * 3600000f);
			}
		}

		deltaMs *= width;

		long timeMs = model.getMomentModel().moment.requestLocalTime().getTime();
		timeMs += deltaMs;

		myApp.getMomentController().setInstantLocalTimeMs(timeMs);

	}

	private void stepViewScrollX(float dx) {
		// The cast drops fractional pixels, e.g. 2.7 becomes 2.
		myApp.getView().screen.yostage.getLandscape().onScroll((int)dx, 0);
	}

	private void onSingleDetouch() {
		if (actionsEnabled)
			myApp.getController().onSingleStageDetach.run();
	}

	public void stop() {
		myInertiaScrollHelper.stop();
	}

	public Point getDragTouchPoint() {
		return myDragTouchPoint;
	}

	public boolean isVerticalDragged() {
		return myIsVerticalDragged;
	}
	
}
