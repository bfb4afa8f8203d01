/*
 * Second-line house whose doAddRooms creates no rooms, windows or doors.
 */
package yo.lib.landscape.americana.secondLine;

import yo.lib.town.house.SimpleHousePart;

public class House3Line2 extends SimpleHousePart {

	public House3Line2(String name, float distance) {
		super(name, distance);
	}
	
	@Override
	protected void doAddRooms() {
		myHouse.getRoomFactory();
		
	}	
}
