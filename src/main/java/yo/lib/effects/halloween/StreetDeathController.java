/*
 * Places one Death actor at random street points over and over. The constructor builds the figure
 * from the "DeathSymbol" sprite, and start() attaches it and picks the first spot. Each onFinish
 * from the actor triggers randomLocationStart again, so the figure keeps reappearing somewhere
 * else until dispose() unhooks the listener and disposes it.
 */
package yo.lib.effects.halloween;

import rs.lib.Projector2d;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.town.street.StreetLife;

public class StreetDeathController {
	
	private final EventListener onFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			randomLocationStart();
		}
	};
	
	/**
	 * Candidate spawn points in vector units. This must be assigned before start(), because each
	 * placement picks one of them.
	 */
	public LandscapePoint[] vectorPoints = null;
	private DisplayObjectContainer myParent;
	private StreetLife myStreetLife;
	private Death myDeath;

	public StreetDeathController(StreetLife streetLife, DisplayObjectContainer holder) {
		myParent = holder;
		myStreetLife = streetLife;
		Projector2d projector = myStreetLife.projector;
		
		DisplayObject c = myStreetLife.getLandscape().getLand().spriteTree.buildDobForKey("DeathSymbol");
		myDeath = new Death(myStreetLife.getLandscape(), c);
		myDeath.setZOrderUpdateEnabled(true);
		// The depth at which a tap sound plays at the base volume, scaled with the street's vector
		// scale.
		myDeath.identityVolumeZ = 805 * myStreetLife.getVectorScale();
		myDeath.setProjector(projector);
		
		myDeath.onFinish.add(onFinish);
	}

	public void dispose() {
		// Removes the actor only if it is attached, so dispose() also works when start() was never
		// called.
		if(myDeath.parent != null) myParent.removeChild(myDeath);
		myDeath.onFinish.remove(onFinish);
		myDeath.dispose();
		myDeath = null;
	}

	public void start() {
		myParent.addChild(myDeath);
		randomLocationStart();
	}
	
	private void randomLocationStart() {
		Projector2d projector = myStreetLife.projector;
		float vectorScale = myStreetLife.getVectorScale();
		LandscapePoint point = (LandscapePoint)RandomUtil.arrayValue(vectorPoints);
		myDeath.setX(point.x * vectorScale);
		// A point without a y is placed at 0.
		myDeath.setY(Float.isNaN(point.y) ? 0 : point.y * vectorScale);
		// The point's z is treated as a screen y and converted to depth through the projector.
		myDeath.setZ(projector.getZForScreenY(point.z * vectorScale));

		myDeath.updateZOrder();
		
		myDeath.setDirection((Math.random() < 0.5) ? 1 : 2);
		// Each visit floats for a random 10000 to 25000 ms before fading out.
		myDeath.floatDelayMs = (float)((10 + Math.random() * 15) * 1000);
		myDeath.start();
	}
}
