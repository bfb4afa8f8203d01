package yo.lib.town.street;

import java.util.ArrayList;

import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.dog.Dog;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;

/**
 * Brings people walking their dogs onto the sidewalks: the dog runs a little ahead of its walker
 * at the same pace, from one street end to the other.
 */
public class DogWalkersController extends StreetController {
	private static final int MAX_COUNT = 2;
	/**
	 * How far ahead of the walker the dog is, vector units.
	 */
	private static final float DOG_LEAD = 20;

	public DogWalkersController(StreetLife streetLife) {
		super(streetLife);
	}

	@Override
	protected float getBaseDelayMs() {
		return 30000;
	}

	@Override
	protected int getBaseCount() {
		return 1;
	}

	@Override
	public void spawn(boolean entrance) {
		if (myStreetLife.countActors(Dog.class) >= MAX_COUNT) return;
		StreetLocation start = randomiseSidewalkStart(entrance);
		Street street = (Street) start.road;
		StreetLocation end = new StreetLocation();
		end.road = street;
		end.anchor = 2;
		end.direction = start.direction;

		Man man = myStreetLife.getMenController().createMan(false);
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		route.add(start);
		route.add(end);
		man.runScript(new ManRouteScript(man, route));

		Dog dog = (Dog) ClassicCreatureFactory.create(myStreetLife.getCreatureContext(), "dog");
		dog.randomise();
		dog.setSpeed(man.getSpeed());
		dog.setDirection(man.getDirection());
		dog.setZ(man.getZ());
		dog.setScreenX(man.getScreenX() + DOG_LEAD * myStreetLife.getVectorScale() * man.getDirectionSign());
		dog.onExit.add(onCreatureExit);
		myStreetLife.addActor(dog);
		dog.runScript(new StreetWalkScript(dog, street));
	}
}
