/*
 * Sets up a car that becomes a marked taxi, with a fixed colour and driver tap sounds, when the
 * public taxi flag is set before doInitVehicle. Otherwise it takes a random CarColor.TAXI colour,
 * but only while myColor is still -1.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Taxi extends Car {
	public boolean taxi = false;
	
	public Taxi(StreetLife landscape) {
		super(landscape, "TaxiSymbol");
		setIdentityWidth(174);
		setWheelRadius(12.85f);
		addHeadlight(85, -34);
		honkSoundNames = new String[] {"honk-chrysler"};
	}


	protected void doInitVehicle() {
		super.doInitVehicle();

		if (taxi) {
			setColor(0xffc000);
			tapSoundNames = new String[] {"honk-chrysler", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03"};
		} else if (myColor == -1) {
			setColor(RandomUtil.intArrayValue(CarColor.TAXI));
		}
	}


	protected void updateLight() {
		super.updateLight();
		DisplayObject mc = getContainer().getChildByName("taxi_light");
		// The roof sign and the checkers are shown or hidden from the flag on every light update.
		mc.setVisible(taxi);
		if (mc.isVisible()) { 
			mc.setColorTransform(myAirLight);
		}
		mc = getContainer().getChildByName("checkers");
		mc.setVisible(taxi);
		if (mc.isVisible()) {
			mc.setColorTransform(myLight);
		}
	}
}
