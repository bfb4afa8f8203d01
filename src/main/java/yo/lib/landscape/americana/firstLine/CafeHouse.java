/*
 * A cafe building with a garland and one room holding two windows and a door. The room's wake and
 * sleep times are drawn at random from fixed ranges each time rooms are added, so the cafe's hours
 * vary slightly between runs.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.Range;
import rs.lib.pixi.Point;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class CafeHouse extends SimpleHousePart {

    /**
     * The bounds are written as hours plus minutes over 60, so wake time falls between 6:45 and
     * 7:10 and sleep time between 0:00 and 0:30.
     */
    private static Range OPEN_RANGE = new Range(6.75f, 7 + 10f / 60);
    private static Range CLOSE_RANGE = new Range(0, 30f / 60);

    public SimpleDoor door;
    private Room myCafeRoom;

    public CafeHouse(String name, float distance) {
        super(name, distance);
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
        Room cafeRoom = myCafeRoom = new Room(myHouse, 2);
        cafeRoom.wakeTime = RandomUtil.range(OPEN_RANGE);
        cafeRoom.sleepTime = RandomUtil.range(CLOSE_RANGE);
        cafeRoom.addChild(new SimpleWindow(cafeRoom, "w1"));
        cafeRoom.addChild(new SimpleWindow(cafeRoom, "w2"));
        door = new SimpleDoor(cafeRoom);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-03";
        // The door's screen point is given in vector units and scaled to pixels; at a vector scale
        // of 0.5 it lands at (341.5, 559.5).
        door.enterScreenPoint = new Point(683f * getVectorScale(), 1119f * getVectorScale());
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        cafeRoom.addChild(door);
    }

}
