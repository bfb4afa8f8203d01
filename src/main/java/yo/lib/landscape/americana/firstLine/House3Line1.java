/*
 * A house with smoke, a garland and a basket prop. It has two empty and two classic living rooms
 * plus an attic; the door belongs to the room behind w4.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.pixi.Point;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;

public class House3Line1 extends SimpleHousePart {
    public SimpleDoor door;

    public House3Line1(String name, float distance) {
        super(name, distance);
        Landscape.addHouseSmokePart(this, 15, 17, distance);
        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(225);
        garland.period = 2000;
        garland.offPhase = 0.1f;
        garland.frameFraction = 0.5f;
        garland.setStyle(1);
        this.add(garland);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = myHouse.getRoomFactory();

        // Rooms behind w1 and w2 are built with livingEmpty rather than livingClassic.
        f.livingEmpty("w1");
        f.livingEmpty("w2");
        f.livingClassic("w3");
        Room room3 = f.livingClassic("w4");

        door = new SimpleDoor(room3);
        door.openSoundName = "door_open-03";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Point(897 * getVectorScale(), 1105 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room3.addChild(door);
        // The attic is created after the door, so the door room is not the last one the factory
        // builds.
        f.atticClassic("w5");
        // The basket is added while rooms are being built rather than in the constructor, at
        // distance 225.
        add(new StaticObjectPart("basket", 225));
    }
}
