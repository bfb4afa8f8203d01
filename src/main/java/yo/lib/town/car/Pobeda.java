/*
 * Sets up a car with one headlight, a random colour from CarColor.POBEDA and the chrysler honk.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class Pobeda extends Car {

	public Pobeda(StreetLife landscape) {
		super(landscape, "PobedaSymbol");
		setIdentityWidth(180);
		addHeadlight(82, -28);
		setColor(RandomUtil.intArrayValue(CarColor.POBEDA));
		honkSoundNames = new String[] {"honk-chrysler"};
	}
}
