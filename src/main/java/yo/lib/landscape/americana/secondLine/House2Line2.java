/*
 * Second-line house with eight living rooms created through the room factory. The eighth room also
 * gets a second window and the house's door, with its own sounds, entry point and swing settings.
 */
package yo.lib.landscape.americana.secondLine;

import rs.lib.pixi.Point;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;

public class House2Line2 extends SimpleHousePart {

	public SimpleDoor door;


	public House2Line2(String name, float distance) {
		super(name, distance);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.livingClassic("w1");
		factory.livingClassic("w2");
		factory.livingClassic("w3");
		factory.livingClassic("w4");
		factory.livingClassic("w5");
		factory.livingClassic("w6");
		factory.livingClassic("w7");
		Room r8 = factory.livingClassic("w8");
		// w9 is attached to room r8, so it belongs to the same room as w8 instead of getting a
		// room of its own.
		factory.windowClassic(r8, "w9");
		
		door = new SimpleDoor(r8);		
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new Point(1025 * getVectorScale(), 1049 * getVectorScale());
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r8.addChild(door);		
	}
}
