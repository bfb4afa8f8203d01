package yo.lib.landscape.americana.townHall;

import java.util.HashSet;

import rs.lib.Range;
import rs.lib.pixi.Point;
import rs.lib.util.RandomUtil;

import yo.lib.landscape.americana.secondLine.HouseLine2;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

/**
 * The town hall of the second house line. Its offices ("w1" to "w6") keep office hours on
 * working days and stay dark at weekends; the mayor's flat under the roof ("w7") is an ordinary
 * attic. Two doors, "door1" and "door2", open from the hall into the street.
 */
public class TownHall extends SimpleHousePart {
	/**
	 * Offices light between about 8:30 and 9:00, and go dark between 17:00 and 19:00.
	 */
	private static final Range OPEN_RANGE = new Range(8.5f, 9);
	private static final Range CLOSE_RANGE = new Range(17, 19);

	public SimpleDoor door1;
	public SimpleDoor door2;

	private HashSet<Room> myOffices = new HashSet<>();

	public TownHall(String name) {
		super(name, HouseLine2.DISTANCE);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
		Room r1 = office("w1");
		r1.addChild(new SimpleWindow(r1, "w2"));
		office("w3");
		Room r4 = office("w4");
		factory.windowClassic(r4, "w5");
		office("w6");
		factory.atticClassic("w7");

		// The hall behind both doors; they open from opposite sides.
		Room hall = new Room(myHouse, 1);

		door1 = new SimpleDoor(hall, "door1");
		door1.openSoundName = "door_open-02";
		door1.closeSoundName = "door_close-02";
		door1.enterScreenPoint = new Point(590 * getVectorScale(), 1042 * getVectorScale());
		door1.enterRadius = 4;
		door1.getController().setMaxAngle(120);
		door1.getController().setPivotAxis(1);
		hall.addChild(door1);

		door2 = new SimpleDoor(hall, "door2");
		door2.openSoundName = "door_open-03";
		door2.closeSoundName = "door_close-03";
		door2.enterScreenPoint = new Point(622 * getVectorScale(), 1042 * getVectorScale());
		door2.enterRadius = 4;
		door2.getController().setMaxAngle(120);
		door2.getController().setPivotAxis(2);
		hall.addChild(door2);
	}

	@Override
	protected void doRandomiseWakeSleep(Room r) {
		// The attic and the hall live as the other houses do.
		if (!myOffices.contains(r)) {
			super.doRandomiseWakeSleep(r);
			return;
		}
		if (stageModel.getDay().isWeekend()) {
			r.light.timeWake = r.light.timeSleep = Float.NaN;
			r.light.noSleep = false;
			return;
		}
		r.light.timeWake = RandomUtil.range(OPEN_RANGE);
		r.light.timeSleep = RandomUtil.range(CLOSE_RANGE);
		r.light.noSleep = false;
	}

	private Room office(String key) {
		Room r = myHouse.getRoomFactory().livingClassic(key);
		myOffices.add(r);
		return r;
	}
}
