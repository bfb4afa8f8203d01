/*
 * Builds a church facade on the second street line from two attic rooms, a ground room with one
 * window and a swinging door, and a decorative garland.
 */
package yo.lib.landscape.americana.secondLine;

import rs.lib.pixi.Point;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class Church extends SimpleHousePart {
	public SimpleDoor door;

	public Church(String name, float distance) {
		super(name, distance);
		GarlandPart part = new GarlandPart("garland");
		// Uses HouseLine2.DISTANCE, the same distance HouseLine2 gives the church, so the garland
		// sits at the church's depth.
		part.setDistance(HouseLine2.DISTANCE);
		part.setGlowAlpha(0.6f);
		part.setStyle(2);
		add(part);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		factory.atticClassic("w1");
		factory.atticClassic("w2");
		Room room = new Room(myHouse, 1);
		room.addChild(new SimpleWindow(room, "w3"));
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// The entry point is given in vector units and multiplied by getVectorScale() so it lines
		// up with the scaled artwork.
		door.enterScreenPoint = new Point(169 * getVectorScale(), 1045 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
		
	}

}
