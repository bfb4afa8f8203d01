/*
 * Builds the cars that drive through this landscape's streets. Each of the sixteen entries in the
 * spawn list pairs a weight with a runnable that constructs and presets one kind of vehicle. A
 * pick goes through pick(), which may return an open-top Morris Minor in convertible weather and
 * otherwise hands the list to RandomUtil.runProbabilityCode. The chosen car then gets its own
 * randomise() call before it is returned.
 */
package yo.lib.landscape.americana.street;

import java.util.Arrays;
import java.util.List;

import rs.lib.util.ProbabilityCode;
import rs.lib.util.RandomUtil;
import rs.lib.util.ResultRunnable;

import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.Fiat500;
import yo.lib.town.car.FordCrown;
import yo.lib.town.car.Hippobus;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.MorrisMinor;
import yo.lib.town.car.Mustang;
import yo.lib.town.car.Pobeda;
import yo.lib.town.car.SchoolBus;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.street.CarFactory;
import yo.lib.town.street.StreetLife;

public class AmericanaCarFactory extends CarFactory  {
	/**
	 * Each runnable reads myStreetLife only when run() is called, so the field set by the
	 * superclass constructor is in place by then.
	 */
	private List<ProbabilityCode> mySpawnArray = Arrays.asList(
			
			new ProbabilityCode(0.20f, new ResultRunnable() {

				@Override
				public Object run() {

					return new Pobeda(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.20f, new ResultRunnable() {

				@Override
				public Object run() {

					Mustang mustang = new Mustang(myStreetLife);
					// The style is drawn from the two values 1 and 0.
					mustang.style = RandomUtil.intArrayValue(new int[]{1, 0});
					// The speed range is set before the caller runs car.randomise() on the result.
					mustang.getSpeedRange().set(0.1f, 0.3f);
					return mustang;
				}
				
			}),
			
			new ProbabilityCode(0.10f, new ResultRunnable() {

				@Override
				public Object run() {

					return new FordCrown(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.10f, new ResultRunnable() {

				@Override
				public Object run() {

					return new MorrisMinor(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.10f, new ResultRunnable() {

				@Override
				public Object run() {

					// This entry differs from the plain Morris Minor above only by forcing style
					// 2.
					MorrisMinor minor = new MorrisMinor(myStreetLife);
					minor.style = 2;
					return minor; 
				}
				
			}),
			
			new ProbabilityCode(0.10f, new ResultRunnable() {

				@Override
				public Object run() {
					
					Taxi taxi = new Taxi(myStreetLife);
					// A Taxi with the taxi flag cleared; the entry further down sets it to true.
					taxi.taxi = false;
					return taxi;
				}
				
			}),
			
			new ProbabilityCode(0.05f, new ResultRunnable() {

				@Override
				public Object run() {

					return new WvBug(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.05f, new ResultRunnable() {

				@Override
				public Object run() {

					return new Fiat500(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.20f, new ResultRunnable() {

				@Override
				public Object run() {
					
					Taxi taxi = new Taxi(myStreetLife);
					taxi.taxi = true;
					return taxi;
				}
				
			}),
			
			new ProbabilityCode(0.05f, new ResultRunnable() {

				@Override
				public Object run() {

					Lorry lorry = new Lorry(myStreetLife);
					// Raises the weight of the HOT_DOG style in this lorry's own style table to
					// 0.6.
					lorry.styleProbabilities[Lorry.HOT_DOG] = 0.6f;
					return lorry;
				}
				
			}),
			
			new ProbabilityCode(0.05f, new ResultRunnable() {

				@Override
				public Object run() {
					return new Bus(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.01f, new ResultRunnable() {

				@Override
				public Object run() {

					Hippobus hippobus = new Hippobus(myStreetLife);
					// Half of the hippobuses, on average, get the hippie flag.
					if (Math.random() < 0.5)
						hippobus.hippie = true;
					return hippobus;
				}
				
			}),
			
			new ProbabilityCode(0.10f, new ResultRunnable() {

				@Override
				public Object run() {
					return new SchoolBus(myStreetLife);
				}
				
			}),
			
			new ProbabilityCode(0.03f, new ResultRunnable() {

				@Override
				public Object run() {
					FordCrown crown = new FordCrown(myStreetLife);
					// The police variant turns its beacon on and gets the narrow speed range 0.15
					// to 0.2.
					crown.police = true;
					crown.setBeaconOn(true);
					crown.getSpeedRange().set(0.15f, 0.2f);
					return crown; 
				}
				
			}),
			
			new ProbabilityCode(0.01f, new ResultRunnable() {

				@Override
				public Object run() {
					return createAmbulance();
				}
				
			}),
			
			new ProbabilityCode(0.1f, new ResultRunnable() {

				@Override
				public Object run() {
					return createRover();
				}
				
			})

	);
	
	public AmericanaCarFactory(StreetLife life) {
		super(life);
	}

	@Override
	public Car randomise() {
		Car car = pick();
		car.randomise();
		return car;
	
	}
	
	private Car pick()
	{
		// In convertible weather a random value below 0.1 (for example 0.04) returns a style 1
		// Morris Minor at once. A value of 0.1 or more, or other weather, falls through to the
		// weighted list.
		if (isConvertableWeather()) {
			if (Math.random() < 0.1) {
				MorrisMinor minor = new MorrisMinor(myStreetLife);
				minor.style = 1;
				return minor;
			}
		}
		return (Car)RandomUtil.runProbabilityCode(mySpawnArray);
	}

}
