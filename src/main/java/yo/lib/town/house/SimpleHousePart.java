/*
 * Landscape part that builds a SimpleHouse, attaches it to the part's display content and keeps
 * its rooms in step with the stage model. Once per day change it re-randomises each room's
 * darkness threshold and its wake and sleep times, with shops taking their times from the room. On
 * time changes it passes the local real hour to the room lights. On light changes it tints the
 * awning, the neon, the house and the snow. Subclasses add rooms through doAddRooms and extra
 * tinting through doUpdateLight.
 */
package yo.lib.town.house;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.astro.RiseSetTime;
import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.TimeUtil;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.LocationDelta;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SimpleHousePart extends LandscapePart {
	
	protected House myHouse;
	/** 
	 * Chance that a living room never goes to sleep.
	 */
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	/**
	 * Living-room bedtimes fall between 20 and 25; doRandomiseWakeSleep wraps values at or past 24
	 * into the early morning.
	 */
	private static final Range LIVING_SLEEP_RANGE = new Range(20, 25);
	private Range LIVING_WAKE_RANGE = new Range(6, 10);
	private Date myLastRandomisedDay;
	private RiseSetTime myCurrentHumanDark;

	/**
	 * Scratch colour vectors that are refilled on every updateLight call and handed down to the
	 * house and its rooms.
	 */
	private float[] myTempCt = CtvUtil.createVector();
	private float[] myTempAirCt = CtvUtil.createVector();


	public SimpleHousePart(String name, float distance) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doInit() {
		setDistance(myDistance);
		myHouse = new SimpleHouse(getLandscape());
		addRooms();
	}

	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer mc = getContentDob();
		myHouse.name = mc.name;
		myHouse.distance = myDistance;
		myHouse.attach(mc);
		myHouse.setPlay(isPlay());
		// Clearing the last randomised day makes reflectDay compare the current date against null
		// rather than a day left over from an earlier attachment.
		myLastRandomisedDay = null;
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all) {
			LocationDelta locationDelta = delta.momentModelDelta != null ? delta.momentModelDelta.location : null;
			if(locationDelta != null) {
				if(locationDelta.switched) {
					// A location switch clears the last randomised day for the same reason as on
					// attach, so that the following totalUpdate re-runs the per-day randomisation.
					myLastRandomisedDay = null;
				}
			}
			totalUpdate();
		}
		else {
			if(delta.day) reflectDay();
			if(delta.momentModelDelta != null && delta.momentModelDelta.moment) reflectTime();
			if(delta.light) updateLight();
		}
	};

	@Override
	protected void doPlay(boolean value) {
		myHouse.setPlay(value);
	}

	/**
	 * Adds rooms.
	 */
	private void addRooms() {
		doAddRooms();
	}

	/**
	 * Hook for subclasses; the base class adds no rooms, so the house starts empty.
	 */
	protected void doAddRooms() {
	}

	private void totalUpdate() {
		// reflectDay runs first so the new thresholds and wake and sleep times are in place when
		// reflectTime calls setRealHour, which runs RoomLight.update.
		reflectDay();
		reflectTime();
		updateLight();
	}

	private void reflectDay() {
		Date timeMs = stageModel.getDay().getDate();
		// Room settings are re-randomised only when the day changes, so the lights keep a stable
		// pattern within one day.
		if(TimeUtil.getDayDelta(myLastRandomisedDay, timeMs) != 0) {
			myLastRandomisedDay = timeMs;
			myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();
			ArrayList<Room> rooms = myHouse.getRooms();
			int n = rooms.size();
			for (int i = 0; i < n; i++) {
				Room room = rooms.get(i);
				// 1 - living room, 2 - shop
				if(room.type == 1) {
					updateLivingRoomDarkAndSleep(room);
				} else 
				if(room.type == 2) {	
					updateShopRoomDarkAndSleep(room);
				} else {
					D.severe("Unexpected room type: " + room.type);
				}
			}
		}
	}

	private void updateLivingRoomDarkAndSleep(Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}

	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		// The modulo wraps the hour onto the 0..24 clock; for example, a drawn bedtime of 24.5
		// becomes 0.5, just after midnight.
		light.timeWake = RandomUtil.range(LIVING_WAKE_RANGE) % 24;
		light.timeSleep = RandomUtil.range(LIVING_SLEEP_RANGE) % 24;
		light.noSleep = Math.random() < LIVING_ROOM_NO_SLEEP_CHANCE;
	}

	private void updateShopRoomDarkAndSleep(Room room) {
		RoomLight light = room.light;
		randomiseRoomDark(room);
		// Unlike living rooms, shops take fixed opening hours from the room itself, with no random
		// noSleep.
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
	}

	private void randomiseRoomDark(Room room) {
		// Gives a threshold between 0.4 and 0.7, so rooms switch on at slightly different ambient
		// luminances.
		room.light.luminanceDark = (float) (RoomLight.MAX_DARK_LUMINANCE - 0.3 * Math.random());
	}

	private void reflectTime() {
		float localRealHour = stageModel.moment.getLocalRealHour();
		myHouse.setRealHour(localRealHour);
	}
	
	private void updateLight() {
		stageModel.findColorTransform(myTempCt, myDistance);
		stageModel.findColorTransform(myTempAirCt, myDistance, "light");

		boolean dark = stageModel.light.isDarkForHuman();
		
		float luminance = stageModel.light.findAmbientLightLuminance();
		
		DisplayObject mc = getContentDob().getChildByName("awning");
		// The awning is optional and is tinted with the same transform as the house, with input
		// turned off.
		if (mc != null) {
			((DisplayObjectContainer)mc).setInteractive(false);
			mc.setColorTransform(myTempCt);
		}
		mc = getContentDob().getChildByName("neon");
		if(mc != null) {
			updateNeonLight(mc, myTempCt, myTempAirCt, dark);
		}
		myHouse.updateLight(myTempCt, myTempAirCt, luminance);
		mc = myHouse.getSnowMc();
		if(mc != null) {
			float[] ct = mc.requestColorTransform();
			// Snow gets its own "snow" transform, written directly into its colour vector and then
			// applied.
			stageModel.findColorTransform(ct, myDistance, "snow");
			mc.applyColorTransform();
		}
		doUpdateLight(myTempCt, myTempAirCt, dark);
	}
	
	protected void updateNeonLight(DisplayObject mc, float[] ct, float[] airCt, boolean isDark) {
		// A neon without child content gets a single tint: the normal transform in daylight and
		// the "light" transform when it is dark for humans.
		if(!(mc instanceof DisplayObjectContainer && ((DisplayObjectContainer)mc).children.size() != 0)) {
			CtvUtil.copy(!isDark ? ct : airCt, mc.requestColorTransform());
			mc.applyColorTransform();
			return;
		}
		DisplayObjectContainer neon = (DisplayObjectContainer)mc;
		// neon contains 'day' and 'night' content
		DisplayObject dayColor = neon.getChildByName("day");
		
		if (dayColor == null) {
			D.severe("day is null");
		}
		
		// Exactly one of the "day" and "night" children is visible, and only the visible one is
		// tinted.
		dayColor.setVisible(!isDark);
		if (dayColor.isVisible()) {
			dayColor.setColorTransform(ct);
		}
		DisplayObject nightColor = neon.getChildByName("night");
		nightColor.setVisible(isDark);
		if (nightColor.isVisible()) {
			nightColor.setColorTransform(airCt);
		}
	}
	
	protected void doUpdateLight(float[] ct, float[] airCt, boolean isDark) {
	}

}
