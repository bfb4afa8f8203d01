package yo.lib.town.street;

import java.util.List;

import yo.lib.town.Vehicle;
import yo.lib.town.car.Car;

/**
 * Brings the cars its factory makes onto the car streets' lanes and starts them; some stop at a
 * place along the lane on their way.
 */
public class CarsController extends StreetController {
	private static final int MAX_COUNT = 10;

	private CarFactory myFactory;

	public CarsController(StreetLife streetLife) {
		super(streetLife);
	}

	public void setFactory(CarFactory factory) {
		myFactory = factory;
	}

	@Override
	protected float getBaseDelayMs() {
		return 4000;
	}

	@Override
	protected int getBaseCount() {
		return 4;
	}

	@Override
	public void spawn(boolean entrance) {
		if (myStreetLife.countActors(Vehicle.class) >= MAX_COUNT) return;
		Car car = myFactory.randomise();
		launch(car, entrance);
	}

	/**
	 * Puts the car on a random lane, at its entrance or anywhere, and starts it at its speed.
	 */
	public void launch(Car car, boolean entrance) {
		if (entrance) {
			car.randomiseEntranceLocation();
		}
		else {
			car.randomiseSpawnLocation();
		}
		List<StreetLocation> pois = car.getLane().pois;
		if (pois != null && pois.size() != 0 && Math.random() < car.stopChance) {
			car.stopAt(pois.get((int) (Math.random() * pois.size())));
		}
		car.xSpeed = car.getPreferredSpeed();
		car.start();
	}
}
