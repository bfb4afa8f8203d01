/*
 * Sets up a small car with a 12-unit wheel radius, one headlight, a random colour from
 * CarColor.CUTE and the cute honk sounds.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Kopeika extends Car {
	private static final float WHEEL_RADIUS = 12;

	public Kopeika(StreetLife landscape) {
		super(landscape, "KopeikaSymbol");
		setIdentityWidth(155);
		setWheelRadius(WHEEL_RADIUS);
		addHeadlight(78, -30);
		setColor(RandomUtil.intArrayValue(CarColor.CUTE));
		honkSoundNames = CarSound.CUTE;
	}
}
