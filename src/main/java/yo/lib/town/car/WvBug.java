/*
 * Sets up a small car with its own wheel radius and headlight, a random CarColor.BUG colour and
 * the cute honk sounds.
 */
package yo.lib.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.town.street.StreetLife;

public class WvBug extends Car {
		
	public WvBug(StreetLife landscape) {
		super(landscape, "WvBugSymbol");
		setIdentityWidth(147);
		setWheelRadius(11.75f);
		addHeadlight(67, -26);
		setColor(RandomUtil.intArrayValue(CarColor.BUG));
		honkSoundNames = CarSound.CUTE;
	}
}
