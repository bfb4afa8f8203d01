/*
 * Links one named window of a house to its day and night graphics and to its room's light. attach
 * finds child containers named after the window under "windows_night" (front and back layers) and
 * "windows_day", puts the optional WindowBox over the night back graphic, and listens for light
 * switches. reflectRoomLight shows the night graphics and box while the light is on and the day
 * graphic otherwise, then doUpdateLight applies color transforms and turns tap handling on or off
 * by house luminance. A tap toggles the light with a panned switch sound unless the box consumes
 * it.
 */
package yo.lib.town.house.window;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.Room;
import yo.lib.town.house.RoomChild;

public class Window extends RoomChild {

	private DisplayObjectContainer myDayMc;
	private DisplayObjectContainer myNightFrontMc;
	private DisplayObjectContainer myNightBackMc;
	private DisplayObjectContainer myNightHostBackMc;

	private boolean myIsTouchListened = false;

	private String myName;
	private WindowBox myBox;

	/**
	 * Requested from the sound pool with the "yolib/" prefix.
	 */
	private static String lightSwitchSoundName = "light_switch_1";

	public Window(Room room, String name) {
		super(room);
		myName = name;
	}

	@Override
	public void dispose() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);

		if (myBox != null) {
			myBox.dispose();
			myBox = null;
		}
	}

	@Override
	public void attach() {

		DisplayObjectContainer windowsNight = (DisplayObjectContainer) getHouse().getMc().getChildByName("windows_night");
		if (windowsNight == null) {
			D.severeStackTrace("windowsNight is null");
			return;
		}

		DisplayObjectContainer front = (DisplayObjectContainer) windowsNight.getChildByName("front");
		if (front != null) {
			myNightFrontMc = (DisplayObjectContainer) front.getChildByName(myName);
		}

		// Without a "back" layer the night container itself hosts the back graphic and the box.
		myNightHostBackMc = (DisplayObjectContainer) windowsNight.getChildByName("back");

		if (myNightHostBackMc == null) {
			myNightHostBackMc = windowsNight;
		}

		myNightBackMc = (DisplayObjectContainer) myNightHostBackMc.getChildByName(myName);

		DisplayObjectContainer windowsDay = (DisplayObjectContainer) getHouse().getMc().getChildByName("windows_day");
		// Returning here also skips box placement and the light-switch subscription.
		if (windowsDay == null) {
			D.severe("windowsDay missing, skipped");
			return;
		}

		myDayMc = (DisplayObjectContainer) windowsDay.getChildByName(myName);

		// The box shares the night back graphic's parent, position and size, and is visible only
		// while the light is on.
		if (myBox != null) {
			myNightHostBackMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			myBox.setSize(DisplayUtil.hackGetWidth(myNightBackMc), DisplayUtil.hackGetHeight(myNightBackMc));

			myBox.setVisible(myRoom.light.on);

			myBox.setPlay(myIsPlay);
			myBox.attach();
		}

		myRoom.light.onSwitch.add(onRoomLightSwitch);

		reflectRoomLight();
	}

	@Override
	public void detach() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);

		if (myBox != null) {
			myNightHostBackMc.removeChild(myBox);
			myBox.detach();
		}

		setTouchListener(false);
	}

	private TapListener.Handler onContentTap = new TapListener.Handler () {

		@Override
		public void handle(RsMotionEvent event) {

			// setSelected gets the opposite of the current on flag, so a tap asks for the light to
			// flip.
			boolean isNight = !myRoom.light.on;

			// A box that returns true consumes the tap, and neither sound nor light change
			// follows.
			if (myBox != null && myBox.handleWindowTap(isNight)) return;

			makeTapSound(isNight);

			myRoom.light.setSelected(isNight);
		}
	};

	private EventListener onRoomLightSwitch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			reflectRoomLight();
		}
	};

	private TapListener myDayTapListener = new TapListener();
	private TapListener myNightFrontTapListener = new TapListener();
	private TapListener myNightBackTapListener = new TapListener();


	private void setTouchListener (boolean value) {
		// Repeated calls with the same value do nothing, so tap handlers are never added twice.
		if (myIsTouchListened == value) return;
		myIsTouchListened = value;

		if (myNightFrontMc != null) {
			myNightFrontMc.setInteractive(value);
		}
		
		myNightBackMc.setInteractive(value);
		myDayMc.setInteractive(value);

		if (value) {
			if (myNightFrontMc != null) 
				myNightFrontTapListener.add(myNightFrontMc, onContentTap);
			myNightBackTapListener.add(myNightBackMc, onContentTap);
			myDayTapListener.add(myDayMc, onContentTap);
		} else {
			if (myNightFrontMc != null) 
				myNightFrontTapListener.remove();

			myNightBackTapListener.remove();
			myDayTapListener.remove();
		}
	}

	public void reflectRoomLight() {
		if (myNightFrontMc != null) 
			myNightFrontMc.setVisible(myRoom.light.on);

		myNightBackMc.setVisible(myRoom.light.on);
		if (myBox != null) {
			myBox.setVisible(myRoom.light.on);
		}
		myDayMc.setVisible(!myRoom.light.on);

		doUpdateLight();
	}

	@Override
	protected void doUpdateLight() {
		// Returns early until attach has found the day graphic.
		if (myDayMc == null) return;
		// Only visible layers are tinted: myAirCt for the lit night layers and box, myCt for the
		// day graphic.
		if (myRoom.light.on) {
			if (myNightFrontMc != null) myNightFrontMc.setColorTransform(myAirCt);
			myNightBackMc.setColorTransform(myAirCt);
			if (myBox != null) myBox.setColorTransform(myAirCt);
		} else {
			myDayMc.setColorTransform(myCt);
		}
		// Taps work only when luminance is at most 0.7; 0.5 enables them, while 0.8 removes the
		// handlers and turns interactivity off.
		boolean isVisible = myRoom.getHouse().getLuminance() <= .7f;
		setTouchListener(isVisible);
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null) {
			myBox.setPlay(value);
		}
	}

	public void setBox(WindowBox value) {
		// The old box is paused and removed from its host; the new one is placed only at the next
		// attach.
		if (myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}
		myBox = value;
	}

	private Point myTempPoint = new Point();

	private void makeTapSound (boolean isNight) {

		Landscape landscape = myRoom.getHouse().getLandscape();
		RsSoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;

		RsSoundPool.Sound sound = soundPool.requestSound("yolib/" + lightSwitchSoundName);

		myTempPoint.x = 0;
		DisplayObject targetCoordinateSpace = landscape;
		// Pan is taken from the night back graphic's origin, as ClassicWindowBox does from its
		// own.
		Point globalPoint = DisplayUtil.localToGlobal(myNightBackMc, myTempPoint);
		Point localPoint = DisplayUtil.globalToLocal(targetCoordinateSpace, globalPoint);
		sound.pan = Math.min(1, Math.max(-1, (localPoint.x / landscape.getWidth()) * 2 - 1));
		sound.volume = Math.min(1, Math.max(0, .2f));

		sound.start();
	}
}
