/*
 * A house that emits smoke and has five classic living rooms, one per window; the room behind
 * window w4 also gets the front door, which has an entry radius of 8.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.pixi.Point;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;

public class House1Line1 extends SimpleHousePart {
    public SimpleDoor door;

    public House1Line1(String name, float distance) {
        super(name, distance);
        Landscape.addHouseSmokePart(this, 100, 5, distance);
    }


    @Override
    protected void doAddRooms() {
        RoomFactory f = myHouse.getRoomFactory();

        f.livingClassic("w1");
        f.livingClassic("w2");
        f.livingClassic("w3");
        f.livingClassic("w5");
        // The door is attached to this room, so it is kept while the other rooms are created and
        // discarded.
        Room room4 = f.livingClassic("w4");

        door = new SimpleDoor(room4);
        door.openSoundName = "door_open-02";
        door.closeSoundName = "door_close-02";
        // Vector coordinates scaled by getVectorScale, like every door point on this line.
        door.enterScreenPoint = new Point(57 * getVectorScale(), 1100 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room4.addChild(door);
    }
}
