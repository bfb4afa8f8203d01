/*
 * Builds a school facade whose classroom lights follow school hours. On weekdays each room wakes
 * between 8:00 and 8:06 and sleeps between 15:00 and 17:00, with a 5% chance of noSleep being set.
 * On weekends the times are cleared. It also adds an attic, extra windows, a ground room with two
 * doors, and a garland.
 */
package yo.lib.landscape.americana.secondLine;

import rs.lib.Range;
import rs.lib.pixi.Point;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomFactory;
import yo.lib.town.house.RoomLight;
import yo.lib.town.house.SimpleDoor;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.house.window.SimpleWindow;

public class School extends SimpleHousePart {

	/**
	 * Values are hours of the day; the % 24 in doRandomiseWakeSleep keeps the picked times inside
	 * one day.
	 */
	private static Range OPEN_RANGE = new Range(8, 8.1f);
	private static Range CLOSE_RANGE = new Range(15, 17);

	
	public SimpleDoor door1;
	public SimpleDoor door2;
	
	public School(String name, float distance) {
		super(name, distance);
		GarlandPart part = new GarlandPart("garland");
		part.setDistance(HouseLine2.DISTANCE);
		part.setStyle(2);
		part.period = 5000;
		part.setGlowAlpha(0.6f);
		add(part);
	}
	
	@Override
	protected void doAddRooms() {
		RoomFactory factory = myHouse.getRoomFactory();
			// w2, w9 and w11 are extra windows of rooms r1, r8 and r10 rather than rooms of their
			// own.
			Room r1 = schoolRoom("w1");
			r1.addChild(new SimpleWindow(r1, "w2"));
			schoolRoom("w3");
			schoolRoom("w4");
			schoolRoom("w5");
			schoolRoom("w6");
			schoolRoom("w7");
			Room r8 = schoolRoom("w8");
			factory.windowClassic(r8, "w9");
			Room r10 = schoolRoom("w10");
			r10.addChild(new SimpleWindow(r10, "w11"));
			schoolRoom("w12");
			schoolRoom("w13");
			factory.atticClassic("w14");
			Room a = new Room(myHouse, 1);
			
			door1 = new SimpleDoor(a, "door1");
			door1.openSoundName = "door_open-01";
			door1.closeSoundName = "door_close-03";
			door1.enterScreenPoint = new Point(798 * getVectorScale(), 1040 * getVectorScale());
			door1.enterRadius = 4;
			door1.getController().setMaxAngle(120);
			door1.getController().setPivotAxis(1);
			a.addChild(door1);
			
			door2 = new SimpleDoor(a, "door2");
			door2.openSoundName = "door_open-02";
			door2.closeSoundName = "door_close-02";
			door2.enterScreenPoint = new Point(834 * getVectorScale(), 1040 * getVectorScale());
			door2.enterRadius = 4;
			door2.getController().setMaxAngle(120);
			door2.getController().setPivotAxis(2);
			a.addChild(door2);
		
	}
	
	/**
	 * Creates a living room through the factory and gives its light the visited style shared by
	 * every classroom.
	 */
	private Room schoolRoom(String key) {
		Room r = myHouse.getRoomFactory().livingClassic(key);
		r.light.setVisitedStyle(0.9f, 1500000);
		return r;
	}

	@Override
	protected void doRandomiseWakeSleep(Room r) {
		float wake, sleep;
		boolean noSleep = false;
		RoomLight rl = r.light;
		// On weekend days both times become NaN and noSleep is cleared, since the local noSleep is
		// still false here.
		if (stageModel.getDay().isWeekend()) {
			rl.timeWake = rl.timeSleep = Float.NaN;
			rl.noSleep = noSleep;
		} else {
			wake = RandomUtil.range(OPEN_RANGE) % 24;
			sleep = RandomUtil.range(CLOSE_RANGE) % 24;
			// About 5% of weekday rooms get noSleep set.
			noSleep = Math.random() < 0.05f ? true : false;
			rl.timeWake = wake;
			rl.timeSleep = sleep;
			rl.noSleep = noSleep;
		}
		
		
		
	}

}
