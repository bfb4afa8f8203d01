/*
 * Second-line house with three living rooms, one per window key w1 to w3, created through the
 * house's room factory.
 */
package yo.lib.landscape.americana.secondLine;

import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleHousePart;

public class House1Line2 extends SimpleHousePart {

	public House1Line2(String name, float distance) {
		super(name, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
	}

}
