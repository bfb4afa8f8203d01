/*
 * A house with smoke and a garland whose rooms are built through the room factory. There are two
 * attic rooms and six living rooms; some rooms get a second window, and the door goes on the room
 * behind w10.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.pixi.Point;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class House2Line1 extends SimpleHousePart {
    public SimpleDoor door;

    public House2Line1(String name, float distance) {
        super(name, distance);
        Landscape.addHouseSmokePart(this, 130, 0, distance);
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

        Room room = f.atticClassic("w1");
        // Adds w2 to the first attic room, so that room lights two windows.
        room.addChild(new SimpleWindow(room, "w2"));
        f.atticClassic("w3");
        f.livingClassic("w4");
        f.livingClassic("w5");
        // windowClassic receives the new living room, so w6 and w7 belong to the same room; the
        // same holds for w8 and w9.
        f.windowClassic(f.livingClassic("w6"), "w7");
        f.windowClassic(f.livingClassic("w8"), "w9");

        Room room4 = f.livingClassic("w10");

        door = new SimpleDoor(room4);
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-01";
        door.enterScreenPoint = new Point(315 * getVectorScale(), 1103 * getVectorScale());
        // An entry radius of 0, unlike the 8 used by the other houses on this line.
        door.enterRadius = 0;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room4.addChild(door);
    }
}
