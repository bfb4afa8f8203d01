package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/**
 * A vehicle that drives itself once started: on each tick it speeds up towards its preferred
 * speed, slows down behind the vehicle ahead on its lane, and may stop at a place along the lane
 * (stopAt) for a while before it drives on.
 */
public class Car extends Vehicle {
	/**
	 * Car symbols are drawn at this scale of the actors sprite tree.
	 */
	public static final float SYMBOL_SCALE = 0.85f;

	/**
	 * Gap (vector units) kept to the vehicle ahead when standing.
	 */
	private static final float MIN_GAP = 25;
	private static final float STOP_MIN_MS = 3000;
	private static final float STOP_MAX_MS = 10000;

	/**
	 * Chance that a car the street spawns stops at one of its lane's places.
	 */
	public float stopChance = 0.1f;

	private Ticker myTicker;
	private StreetLocation myStopLocation;
	private boolean myIsAtStopLocation = false;
	private float myStopMs = 0;

	public Car(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName, SYMBOL_SCALE);
	}

	/**
	 * The ticker that times the car's blinking lights; the stage's one unless set.
	 */
	public void setTicker(Ticker ticker) {
		myTicker = ticker;
	}

	public Ticker getTicker() {
		return myTicker != null ? myTicker : myLandscape.getStageModel().ticker;
	}

	@Override
	protected void updateLight() {
		super.updateLight();
		DisplayObject cabin = getContainer().getChildByName("cabin");
		if (cabin != null) doUpdateCabinLight(cabin);
	}

	/**
	 * The inside of the car: lit by its lamps (the air light) in the dark.
	 */
	protected void doUpdateCabinLight(DisplayObject dob) {
		dob.setColorTransform(myIsDark ? myAirLight : myLight);
	}

	/**
	 * The car will stop at the place (its x) when it gets there.
	 */
	public void stopAt(StreetLocation location) {
		myStopLocation = location;
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);
		if (myState == STOPPED) {
			if (myStopMs > 0) {
				myStopMs -= delta;
				if (myStopMs <= 0) start();
			}
			return;
		}
		if (myState != RUN) return;

		float reference = findReferenceSpeed();
		float acceleration = myPreferredAcceleration;
		// braking is three times as quick as speeding up
		if (reference < xSpeed) acceleration *= 3;
		tickSpeed(delta, reference, acceleration);
		if (myIsAtStopLocation && xSpeed == 0) {
			myStopLocation = null;
			myStopMs = RandomUtil.range2(STOP_MIN_MS, STOP_MAX_MS);
			stop();
			return;
		}
		tickMotion(delta);
	}

	/**
	 * The preferred speed, lowered so that the car can still stop behind the vehicle ahead and at
	 * its stop place.
	 */
	private float findReferenceSpeed() {
		float reference = myPreferredSpeed;
		float a = myPreferredAcceleration;
		float sign = getDirectionSign();
		float x = getScreenX();
		if (myLane != null) {
			Vehicle ahead = myLane.street.findVehicleAhead(this);
			if (ahead != null) {
				float gap = Math.abs(ahead.getScreenX() - x) - (getBoundsWidth() + ahead.getBoundsWidth()) / 2
						- MIN_GAP * myLandscape.getVectorScale();
				reference = Math.min(reference, Math.abs(ahead.xSpeed) + (float) Math.sqrt(2 * a * Math.max(0, gap)));
				if (gap <= 0) reference = 0;
			}
		}
		myIsAtStopLocation = false;
		if (myStopLocation != null) {
			float d = (myStopLocation.x - x) * sign;
			if (d < 0) {
				myStopLocation = null;
			}
			else {
				reference = Math.min(reference, (float) Math.sqrt(2 * a * d));
				myIsAtStopLocation = d < 1;
				if (myIsAtStopLocation) reference = 0;
			}
		}
		return reference;
	}
}
