/*
 * Spawns cyclists, up to MAX_COUNT at a time. Each spawn prunes disposed riders from myRiders,
 * makes a man with the men controller's factory, fits him for the bike, speeds him up, places him
 * at a random sidewalk start, and builds a Bike around him. It then runs a StreetWalkScript that
 * carries him along that street. myRiders loses a rider when his exit event fires or when spawn
 * finds him disposed.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.town.bike.Bike;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.Man;

/**
 * Brings cyclists onto the sidewalks, riding from one street end to the other, three times as
 * fast as people walk.
 */
public class BikesController extends StreetController {
	private static final int MAX_COUNT = 2;
	private static final float SPEED_FACTOR = 3;

	/**
	 * Riders alive now; only this list caps the count, so other men on the street do not block
	 * cyclists.
	 */
	private ArrayList<Man> myRiders = new ArrayList<Man>();

	private EventListener onRiderExit = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Man man = (Man) e.getTarget();
			// Here this is the listener itself, so each rider's subscription is dropped once it
			// has fired.
			man.onExit.remove(this);
			myRiders.remove(man);
		}
	};

	public BikesController(StreetLife streetLife) {
		super(streetLife);
	}

	@Override
	protected float getBaseDelayMs() {
		return 20000;
	}

	@Override
	protected int getBaseCount() {
		return 1;
	}

	@Override
	public void detach() {
		super.detach();
		myRiders.clear();
	}

	@Override
	public void spawn(boolean entrance) {
		// Walks backwards so that remove(i) does not shift entries the loop has yet to visit.
		for (int i = myRiders.size() - 1; i >= 0; i--) {
			if (myRiders.get(i).isDisposed()) myRiders.remove(i);
		}
		if (myRiders.size() >= MAX_COUNT) return;
		Man man = myStreetLife.getMenController().getFactory().createMan("new_man");
		man.canBeBig = false;
		man.canHoldUmbrella = false;
		// The man will be sitting on the saddle, so he must get only clothes that can sit.
		man.requireSit = true;
		man.randomise();
		// randomise already set his walking speed, so this multiplies it: a walker at 70 ×
		// vectorScale × 1.1 rides at three times that.
		man.setSpeed(man.getSpeed() * SPEED_FACTOR);
		man.onExit.add(onRiderExit);
		man.onExit.add(onCreatureExit);

		StreetLocation start = randomiseSidewalkStart(entrance);
		man.selectStreetLocation(start);
		new Bike(myStreetLife.getActorsSpriteTree(), myStreetLife.getLandscape(), man, null).build();
		myRiders.add(man);

		StreetWalkScript ride = new StreetWalkScript(man, (Street) start.road);
		ride.animate = false;
		man.runScript(ride);
	}
}
