/*
 * A house with no smoke or garland, whose windowed rooms all come from the room factory. The door
 * sits on a separate windowless room created directly.
 */
package yo.lib.landscape.americana.firstLine;

import rs.lib.pixi.Point;

import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class House4Line1 extends SimpleHousePart {
    public SimpleDoor door;

    public House4Line1 (String name, float distance) {
        super(name, distance);
    }

    @Override
    protected void doAddRooms() {
        RoomFactory f = myHouse.getRoomFactory();

        // This attic room carries both w1 and w2.
        Room room = f.atticClassic("w1");
        room.addChild(new SimpleWindow(room, "w2"));
        f.atticClassic("w3");
        f.windowClassic(f.livingClassic("w4"), "w5");
        f.windowClassic(f.livingClassic("w6"), "w7");
        f.livingClassic("w8");
        f.livingClassic("w9");

        // Built directly with no window name, so the door's room owns no window; the door is its
        // only child.
        Room room4 = new Room(myHouse, 1);

        door = new SimpleDoor(room4);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-01";
        // The scaled point (1103, 1103) is the same value on both axes.
        door.enterScreenPoint = new Point(1103 * getVectorScale(), 1103 * getVectorScale());
        door.enterRadius = 8;
        door.getController().setMaxAngle(120);
        door.getController().setPivotAxis(2);
        room4.addChild(door);
    }
}
