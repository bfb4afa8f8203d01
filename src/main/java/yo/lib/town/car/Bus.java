package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

/**
 * A city bus: long and slow, and it stops along its lane more often than cars do.
 */
public class Bus extends Car {

	public Bus(StreetLife streetLife) {
		super(streetLife, "BusSymbol");
		setIdentityWidth(360);
		setWheelRadius(20);
		setSpeedRange(0.07f, 0.1f);
		addHeadlight(172, -40);
		setGroundLightPoint(30, 25);
		setColor(RandomUtil.intArrayValue(CarColor.BUS));
		honkSoundNames = new String[] {"honk-bus"};
		stopChance = 0.5f;
	}
}
