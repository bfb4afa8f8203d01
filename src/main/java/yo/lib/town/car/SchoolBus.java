/*
 * Sets up a long bus with a fixed speed range of 0.1 and a cabin of seven kids, each shown with
 * 80% probability when the bus is built. Cabin lighting gives the body the air light and only the
 * visible kids the ordinary light. A tap plays applause when myState is 2 and an ouch otherwise.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.town.street.StreetLife;

public class SchoolBus extends Car {
	private static final int KID_COUNT = 7;
	
	public SchoolBus(StreetLife landscape) {
		super(landscape, "SchoolBusSymbol");
		setIdentityWidth(386);
		setWheelRadius(23.2f);
		setSpeedRange(0.1f, 0.1f);
		addHeadlight(178, -39);
		setGroundLightPoint(35, 25);
		honkSoundNames = new String[] {"honk-bus"};
		DisplayObjectContainer cabin = (DisplayObjectContainer)getContainer().getChildByName("cabin");
		DisplayObjectContainer kids = (DisplayObjectContainer)cabin.getChildByName("kids");
		for (int i = 0; i < KID_COUNT; i++) {
			// The kid sprites are named k1 to k7, so KID_COUNT must match the cabin's children.
			kids.getChildByName("k" + (i+1)).setVisible(Math.random() < 0.8);
		}
	}
	
	protected void doUpdateCabinLight(DisplayObject dob) {
		DisplayObjectContainer cabin = (DisplayObjectContainer)dob;
		DisplayObject mc = cabin.getChildByName("body");
		mc.setColorTransform(myAirLight);
		DisplayObjectContainer kids = (DisplayObjectContainer)cabin.getChildByName("kids");
		for (int i = 0; i < KID_COUNT; i++) {
			mc = kids.getChildByName("k" + (i+1));
			if (mc.isVisible()) mc.setColorTransform(myLight);
		}
		mc = cabin.getChildByName("body");
		mc.setColorTransform(myAirLight);
	}


	@Override
	protected void doTapSound() {
		if (myState == 2) {
			honk("bus_applause");
		} else {
			honk("bus_ouch");
		}
	}	
}
