package yo.lib.town.motorbike;

import yo.lib.town.street.StreetLife;

/**
 * A heavy motorbike; its driver sits low and leans back ("harley_driver" animation).
 */
public class Harley extends Motorbike {
	public static final String DRIVER_ANIMATION = "harley_driver";

	public Harley(StreetLife streetLife) {
		super(streetLife, "HarleySymbol");
		setIdentityWidth(120);
		setWheelRadius(12);
		addHeadlight(56, -34);
		setSpeedRange(0.1f, 0.18f);
	}
}
