package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

/**
 * A small car in a cute colour with the cute honks.
 */
public class Fiat500 extends Car {

	public Fiat500(StreetLife streetLife) {
		super(streetLife, "Fiat500Symbol");
		setIdentityWidth(130);
		setWheelRadius(10.5f);
		addHeadlight(60, -24);
		setColor(RandomUtil.intArrayValue(CarColor.CUTE));
		honkSoundNames = CarSound.CUTE;
	}
}
