package yo.lib.town.street;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManScript;

/**
 * A place where people leave the street or come onto it (a doorway, a cafe chair), on a street
 * (road) at x and depth z. It is busy while someone uses it.
 */
public abstract class EntranceLocation extends StreetLocation {
	public String name;

	public EntranceLocation(String name, Street street) {
		this.name = name;
		road = street;
	}

	public abstract boolean isBusy();

	/**
	 * A script that takes the man from the street through the entrance; he has exited when it ends.
	 */
	public abstract ManScript createEnterScript(Man man);

	/**
	 * A script that brings the man out of the entrance onto the street, at the depth z.
	 */
	public abstract ManScript createExitScript(Man man, float z);
}
