/*
 * Spawns cats, one per spawn call, until MAX_COUNT Cat actors are on the street. Each cat gets a
 * random sidewalk start, faces its direction, and takes a random depth of that street. It is added
 * to the street life before its StreetWalkScript starts.
 */
package yo.lib.town.street;

import yo.lib.town.cat.Cat;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.ClassicCreatureFactory;

/**
 * Brings a cat onto a sidewalk now and then, strolling from one street end to the other.
 */
public class CatController extends StreetController {
	private static final int MAX_COUNT = 2;

	public CatController(StreetLife streetLife) {
		super(streetLife);
	}

	@Override
	protected float getBaseDelayMs() {
		return 40000;
	}

	@Override
	protected int getBaseCount() {
		return 1;
	}

	@Override
	public void spawn(boolean entrance) {
		if (myStreetLife.countActors(Cat.class) >= MAX_COUNT) return;
		StreetLocation start = randomiseSidewalkStart(entrance);
		Street street = (Street) start.road;
		Cat cat = (Cat) ClassicCreatureFactory.create(myStreetLife.getCreatureContext(), "cat");
		cat.randomise();
		cat.setDirection(start.direction);
		cat.setZ(street.randomiseZ());
		// A cat entering at the street's end starts at the edge x that findEdgeX gives; otherwise
		// it starts at the random x of the start location.
		cat.setScreenX(entrance ? StreetWalkScript.findEdgeX(street, cat, true) : start.x);
		cat.onExit.add(onCreatureExit);
		myStreetLife.addActor(cat);
		cat.runScript(new StreetWalkScript(cat, street));
	}
}
