package yo.lib.town.motorbike;

import rs.lib.util.RandomUtil;

import yo.lib.town.car.Car;
import yo.lib.town.car.CarColor;
import yo.lib.town.man.Man;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/**
 * A motorbike with its driver: the driver sits in the bike's symbol (on its "seat" point when
 * the symbol has one), so he turns with it and keeps its depth for his light.
 */
public class Motorbike extends Car {
	private static final float SEAT_X = -8;
	private static final float SEAT_Y = -22;

	private Man myDriver;

	public Motorbike(StreetLife streetLife, String symbolName) {
		super(streetLife, symbolName);
		setIdentityWidth(95);
		setWheelRadius(11);
		addHeadlight(44, -30);
		setSpeedRange(0.12f, 0.2f);
		honkSoundNames = new String[] {"honk-chrysler"};
		stopChance = 0;
	}

	@Override
	public void randomise() {
		if (getColor() == -1) setColor(RandomUtil.intArrayValue(CarColor.MUSTANG));
		super.randomise();
	}

	public void selectDriver(Man driver) {
		if (myDriver != null && myDriver.parent != null) myDriver.parent.removeChild(myDriver);
		myDriver = driver;
		if (driver == null) return;
		float s = myLandscape.getVectorScale() * mySymbolScale;
		driver.setDirection(2);
		driver.setX(SEAT_X * s);
		driver.setY(SEAT_Y * s);
		driver.setZ(getZ());
		getContainer().addChild(driver);
	}

	@Override
	public void setStreetLocation(StreetLocation sl) {
		super.setStreetLocation(sl);
		if (myDriver != null) myDriver.setZ(getZ());
	}
}
