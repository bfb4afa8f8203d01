/*
 * Turns horizontal scroll gestures on a view into an hour of day kept in [0, 24) and publishes
 * each new hour to the Observable's observers.
 */
package yo.lib.skyeraser.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;

public class ChangeTimeController extends Observable implements View.OnTouchListener {

	private float myCurrentHour = 0;
	/**
	 * Screen pixels per hour; set it before scrolling begins.
	 */
	private float myHourInterval;
	private GestureDetector myGestureDetector;

	public ChangeTimeController(Context context) {
		ScrollGestureListener listener = new ScrollGestureListener();
		myGestureDetector = new GestureDetector(context, listener);
	}

	public void setHourInterval(float hourInterval) {
		this.myHourInterval = hourInterval;
	}

	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetector reports distanceX as the previous minus the current position, so a
			// drag to the right gives a positive hour change, e.g. 50 px per hour and distanceX
			// -100 give +2.
			float dh = -distanceX / myHourInterval;
			// The double modulo wraps negatives too: hour 1 with dh -3 gives -2, then 22.
			myCurrentHour = (((myCurrentHour + dh) % 24) + 24) % 24;
			// Without setChanged, notifyObservers delivers nothing.
			ChangeTimeController.this.setChanged();
			ChangeTimeController.this.notifyObservers(myCurrentHour);
			return true;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return myGestureDetector.onTouchEvent(event);
	}
}
