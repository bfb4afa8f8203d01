package yo.lib.town.bike;

import rs.lib.actor.Actor2dEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.man.Man;

/**
 * A bicycle under a man: build puts the bike symbol (a new BikeSymbol when none is given) behind his body and seats him on it; then
 * its wheels ("wheel1", "wheel2") turn as he rides (by his xSpeed).
 */
public class Bike {
	/**
	 * Wheel radius in vector units.
	 */
	private static final float WHEEL_RADIUS = 11;
	private static final String SIT = "Sit";
	private static final String SYMBOL_NAME = "BikeSymbol";

	private SpriteTree mySpriteTree;
	private Landscape myLandscape;
	private Man myMan;
	private DisplayObjectContainer mySymbol;

	private EventListener onManTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float dx = Math.abs(myMan.xSpeed) * ((Actor2dEvent) e).delta / 1000;
			float da = dx / (WHEEL_RADIUS * myLandscape.getVectorScale());
			turnWheel(mySymbol.getChildByName("wheel1"), da);
			turnWheel(mySymbol.getChildByName("wheel2"), da);
		}
	};

	public Bike(SpriteTree spriteTree, Landscape landscape, Man man, DisplayObjectContainer symbol) {
		mySpriteTree = spriteTree;
		myLandscape = landscape;
		myMan = man;
		mySymbol = symbol;
	}

	public void build() {
		if (mySymbol == null) mySymbol = (DisplayObjectContainer) mySpriteTree.buildDobForKey(SYMBOL_NAME);
		DisplayObjectContainer body = myMan.getContainer();
		body.addChildAt(mySymbol, 0);
		myMan.getBody().selectArmature(SIT).getAnimation().gotoAndStop(ArmatureBody.DEFAULT_ANIMATION);
		myMan.onTick.add(onManTick);
	}

	private static void turnWheel(DisplayObject wheel, float da) {
		if (wheel != null) wheel.setRotation(wheel.getRotation() + da);
	}
}
