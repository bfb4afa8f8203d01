package yo.lib.landscape.airport.runaway;

import rs.lib.actor.Actor2d;
import rs.lib.script.TimerScript;

/**
 * A script that moves one plane; it ticks on its own timer.
 */
public class PlaneScript extends TimerScript {
	protected PlanePart myPlane;

	public PlaneScript(PlanePart plane) {
		myPlane = plane;
	}

	public PlanePart getPlane() {
		return myPlane;
	}

	public Actor2d getActor() {
		return myPlane.getActor();
	}
}
