package yo.lib.town.house;

import java.util.HashMap;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.time.Ticker;

/**
 * Swings a door leaf open and closed: seen from the front, a leaf turned by an angle narrows to its
 * cosine and past 90 degrees shows on the other side of its hinge. The hinge (pivot axis) is the
 * leaf's left edge for 1 and its right edge for 2. The swing runs on the stage's ticker while
 * playing; a leaf that is not on a stage takes its end position at once.
 */
public class SlidingDoor {
	/**
	 * Degrees per second.
	 */
	private static final float SPEED = 240;

	private DisplayObject myDob;
	private int myPivotAxis = 2;
	private float myMaxAngle = 90;
	private float myAngle = 0;
	private float myTargetAngle = 0;
	private boolean myIsPlay = true;
	private Ticker myTicker;

	/**
	 * Closed x, width and x scale of each leaf that was driven.
	 */
	private HashMap<DisplayObject, float[]> myClosedBounds = new HashMap<DisplayObject, float[]>();

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// a listener removed during this tick still hears it
			if (myTicker == null || !myIsPlay) return;
			float step = SPEED * myTicker.lastDeltaMs / 1000;
			if (Math.abs(myTargetAngle - myAngle) <= step) {
				myAngle = myTargetAngle;
				listenTicker(null);
			}
			else {
				myAngle += myTargetAngle > myAngle ? step : -step;
			}
			apply();
		}
	};

	public void dispose() {
		listenTicker(null);
		myDob = null;
		myClosedBounds.clear();
	}

	public void setPivotAxis(int value) {
		myPivotAxis = value;
		apply();
	}

	public void setMaxAngle(float degrees) {
		myMaxAngle = degrees;
		if (myTargetAngle != 0) moveTo(degrees);
	}

	/**
	 * Drives the leaf from now on, shown at the current angle.
	 */
	public void setDob(DisplayObject dob) {
		if (myDob == dob) return;
		myDob = dob;
		if (dob != null && !myClosedBounds.containsKey(dob)) {
			myClosedBounds.put(dob, new float[] {dob.getX(), DisplayUtil.hackGetWidth(dob), dob.getScaleX()});
		}
		apply();
		if (myAngle != myTargetAngle) moveTo(myTargetAngle);
	}

	public void open() {
		moveTo(myMaxAngle);
	}

	public void close() {
		moveTo(0);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	private void moveTo(float angle) {
		myTargetAngle = angle;
		Ticker ticker = myDob != null && myDob.stage != null ? myDob.stage.getTicker() : null;
		if (ticker == null) {
			myAngle = angle;
			apply();
		}
		listenTicker(myAngle != myTargetAngle ? ticker : null);
	}

	private void listenTicker(Ticker ticker) {
		if (myTicker == ticker) return;
		if (myTicker != null) myTicker.onTick.remove(onTick);
		myTicker = ticker;
		if (ticker != null) ticker.onTick.add(onTick);
	}

	private void apply() {
		if (myDob == null) return;
		float[] bounds = myClosedBounds.get(myDob);
		float cos = (float) Math.cos(Math.toRadians(myAngle));
		myDob.setScaleX(bounds[2] * cos);
		// a leaf hinged on its right edge keeps that edge in place
		myDob.setX(myPivotAxis == 2 ? bounds[0] + bounds[1] * (1 - cos) : bounds[0]);
	}
}
