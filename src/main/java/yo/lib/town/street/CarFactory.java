package yo.lib.town.street;

import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarColor;

/**
 * Makes the cars of a street.
 */
public abstract class CarFactory {
	protected StreetLife myStreetLife;

	public CarFactory(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	/**
	 * A new car, randomised.
	 */
	public abstract Car randomise();

	/**
	 * A white ambulance van in a hurry.
	 */
	protected Car createAmbulance() {
		Car car = new Car(myStreetLife, "AmbulanceSymbol");
		car.setColor(0xf4f4f4);
		car.honkSoundNames = new String[] {"honk-bus"};
		car.getSpeedRange().set(0.15f, 0.2f);
		return car;
	}

	/**
	 * A cross-country car.
	 */
	protected Car createRover() {
		Car car = new Car(myStreetLife, "RoverSymbol");
		car.setColor(RandomUtil.intArrayValue(CarColor.ROVER));
		car.honkSoundNames = new String[] {"honk-chrysler"};
		return car;
	}

	/**
	 * Warm and dry: weather to drive with the roof open.
	 */
	protected boolean isConvertableWeather() {
		Weather weather = myStreetLife.getLandscape().getStageModel().momentModel.weather;
		return weather.temperature.getValue() >= 20 && !weather.sky.precipitation.have();
	}
}
