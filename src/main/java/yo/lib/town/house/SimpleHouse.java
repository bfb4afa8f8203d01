package yo.lib.town.house;

import yo.lib.stage.landscape.Landscape;

/**
 * A house of rooms with windows and doors, as SimpleHousePart builds it.
 */
public class SimpleHouse extends House {

	public SimpleHouse(Landscape landscape) {
		super(landscape);
	}
}
