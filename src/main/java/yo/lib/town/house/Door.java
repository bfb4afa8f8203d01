/*
 * Drives a house door's display. It finds the door's host clip in the house clip, switches between
 * day and night variants as the room light toggles, and keeps tap listeners on whichever front and
 * back clips are current. A tap flips the open state unless the door is busy, moves the single
 * leaf or the left and right leaves through two SlidingDoor controllers, and plays an open or
 * close sound. attach must run before setOpened, because it selects the clip that updateDoors
 * reads. Actors placed in the door become children of the current clip and are disposed on detach.
 */
package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.sound.RsSoundPool;

import yo.lib.stage.landscape.LandscapeActor;

public class Door extends RoomChild {

	public String closeSoundName;

	/**
	 * The back clip currently shown, either the day or the night variant, which also receives
	 * taps.
	 */
	private DisplayObject myCurrentBackMc;

	/**
	 * The front clip currently listened to: door_day, or door_night while the room light is on.
	 */
	private DisplayObjectContainer myCurrentMc;

	private Rectangle myHitArea;

	private DisplayObjectContainer myHostMc;

	public String openSoundName;

	/**
	 * Variants are swapped first and then retinted, because doUpdateLight tints whichever clip
	 * reflectRoomLight selected.
	 */
	private EventListener onRoomLightSwitch = new EventListener() {

		@Override
		public void onEvent (Event e) {
			reflectRoomLight();
			doUpdateLight();

		}
	};

	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle (RsMotionEvent e) {
			// Taps are ignored while busy. setOpened itself does not check busy.
			if (myIsBusy) return;

			// Toggles the state: an opened door closes and a closed one opens.
			boolean opened = myIsOpened ? false : true;

			setOpened(opened);
			makeTapSound(opened);
		}
	};

	//--------------------------
	// PROPERTIES
	//--------------------------

	public Point enterScreenPoint = null;

	public int enterRadius = 0;

	//--------------------------
	// VARIABLES
	//--------------------------

	private boolean myIsOpened = false;

	private boolean myIsBusy = false;

	private boolean myIsAttached = false;

	/**
	 * Drives the single door leaf, or the right leaf when there are two. myLeftController handles
	 * the left leaf.
	 */
	private SlidingDoor myController;

	private SlidingDoor myLeftController;

	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();

	private TapListener myTapListener = new TapListener();

	private TapListener myTapBackListener = new TapListener();

	private String myName;

	public Door (Room room, String name) {
		super(room);
		myName = name;
		myController = new SlidingDoor();
		myLeftController = new SlidingDoor();
		myLeftController.setPivotAxis(1);
		// Subscribed in the constructor and removed only in dispose, so light switches reach the
		// door across attach and detach cycles.
		myRoom.light.onSwitch.add(onRoomLightSwitch);
	}

	@Override
	public void dispose () {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);

		if (myController != null) {
			myController.dispose();
			myController = null;
		}

		if (myLeftController != null) {
			myLeftController.dispose();
			myLeftController = null;
		}

		super.dispose();
	}

	@Override
	public void attach () {
		myIsAttached = true;
		// The host is the whole house clip, narrowed to the named child when the door has a name.
		// A missing child is logged and left null.
		myHostMc = myRoom.getHouse().getMc();

		if (myName != null) {
			myHostMc = (DisplayObjectContainer)myHostMc.getChildByName(myName);
			if (myHostMc == null) {
				D.severe("myHostMc not found, name=" + myName);
			}
		}

		// Selects the day or night variants and binds the tap listeners, which sets myCurrentMc
		// for later setOpened and updateDoors calls.
		reflectRoomLight();
	}

	@Override
	public void detach () {
		myIsAttached = false;
		LandscapeActor actor;
		int i;
		// The count is taken once. Each pass takes the last actor, because removeActor shrinks the
		// list.
		int count = myActors.size();
		for (i = 0; i < count; i++) {
			actor = myActors.get(myActors.size() - 1);
			if (actor.isDisposed()) {
				D.severe("Door.dispose(), actor is disposed, actor=" + actor);
			}
			removeActor(actor);
			actor.dispose();
		}

		// A listener is removed only if it was bound, then the reference is cleared so the next
		// attach rebinds from scratch.
		if (myCurrentMc != null) {
			myTapListener.remove();
		}
		myCurrentMc = null;

		if (myCurrentBackMc != null) {
			myTapBackListener.remove();
		}
		myCurrentBackMc = null;
	}

	public boolean isAttached () {
		return myIsAttached;
	}

	@Override
	protected void doPlay (boolean value) {
		// Only the main controller receives the play state.
		if (myController != null) {
			myController.setPlay(value);
		}
	}

	private void reflectRoomLight () {
		boolean isNight = myRoom.light.on;
		updateCurrent(isNight);
		updateCurrentBack(isNight);
	}

	@Override
	protected void doUpdateLight () {
		// Room light on counts as night. At night glass and the back clip get the air transform,
		// and otherwise they share myCt.
		boolean isNight = myRoom.light.on;
		DisplayObjectContainer mc = myCurrentMc;

		DisplayObject glass = null;

		DisplayObject door = mc.getChildByName("door");

		DisplayObject leftDoor = mc.getChildByName("door_left");
		DisplayObject rightDoor = mc.getChildByName("door_right");

		if (door != null) {
			// A non-Sprite leaf is a container whose "body" and "glass" children are tinted
			// separately. A Sprite leaf is tinted whole.
			if (!(door instanceof Sprite)) {
				DisplayObjectContainer dobc = (DisplayObjectContainer)door;
				door = dobc.getChildByName("body");
				if (door != null) {
					glass = dobc.getChildByName("glass");
				}
			}

			door.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(isNight ? myAirCt : myCt);
			}
		}

		// The frame is looked up on the host first, then inside the current clip. It is excluded
		// from interaction and tinted further down.
		Sprite frame = (Sprite)myHostMc.getChildByName("door_frame");
		if (frame == null) {
			frame = (Sprite)mc.getChildByName("frame");
		}
		if (frame != null) {
			frame.setInteractive(false);
		}

		if (leftDoor != null) {
			if (!(leftDoor instanceof Sprite)) {
				DisplayObjectContainer dobc = (DisplayObjectContainer)leftDoor;
				leftDoor = dobc.getChildByName("body");
				if (leftDoor != null) {
					glass = dobc.getChildByName("glass");
				}
			}
			else {
				// Glass is cleared so a pane found for an earlier leaf is not tinted again for a
				// Sprite leaf.
				glass = null;
			}

			if (leftDoor == null) {
				D.severe("Door, body is null");
				return;
			}
			leftDoor.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(isNight ? myAirCt : myCt);
			}
		}

		if (rightDoor != null) {
			if (!(rightDoor instanceof Sprite)) {
				DisplayObjectContainer dobc = (DisplayObjectContainer)rightDoor;
				rightDoor = dobc.getChildByName("body");
				if (rightDoor != null) {
					glass = dobc.getChildByName("glass");
				}
			}
			else {
				glass = null;
			}

			rightDoor.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(isNight ? myAirCt : myCt);
			}
		}

		if (frame != null) {
			frame.setColorTransform(myCt);
		}

		if (myCurrentBackMc != null) {
			myCurrentBackMc.setColorTransform(isNight ? myAirCt : myCt);
		}
	}

	private void updateCurrent (boolean isNight) {

		DisplayObjectContainer mc = (DisplayObjectContainer)myHostMc.getChildByName("door_day");
		DisplayObjectContainer nightMc = (DisplayObjectContainer)myHostMc.getChildByName("door_night");

		// Without a night variant the day clip stays current whatever the light is, and its
		// visibility is left alone.
		if (nightMc != null) {
			mc.setVisible(!isNight);
			nightMc.setVisible(isNight);
			if (isNight) {
				mc = nightMc;
			}
		}

		// Rebinds only when the variant actually changes, so the tap handler is never attached
		// twice.
		if (myCurrentMc != mc) {
			if (myCurrentMc != null) {
				myTapListener.remove();
			}

			myCurrentMc = mc;

			// The hit area is sized once from the host's measured size.
			if (myHitArea == null) {
				Point point = new Point();
				DisplayUtil.findSize(myHostMc, point);
				myHitArea = new Rectangle(0, 0, point.x, point.y);
			}

			mc.setInteractive(true);
			myTapListener.add(mc, onTap);

			// The newly shown variant takes the current open state.
			updateDoors();
		}
	}

	private void updateCurrentBack (boolean isNight) {
		DisplayObjectContainer hostMc = myRoom.getHouse().getMc();
		// Back clips are named after the door. An unnamed door uses "door_back" and
		// "door_back_night".
		String name = myName != null ? myName : "door";
		DisplayObjectContainer dayBackObj = (DisplayObjectContainer)hostMc.getChildByName(name + "_back");
		DisplayObjectContainer nightBackObj = (DisplayObjectContainer)hostMc.getChildByName(name + "_back_night");

		// Without a day back clip it logs and keeps the previous back clip and listener.
		if (dayBackObj == null) {
			D.severe("door back not found, myName=" + myName);
			return;
		}

		dayBackObj.setVisible(!isNight);
		nightBackObj.setVisible(isNight);
		DisplayObjectContainer mc = isNight ? nightBackObj : dayBackObj;

		if (myCurrentBackMc != mc) {
			if (myCurrentBackMc != null) {
				myTapBackListener.remove();
			}

			myCurrentBackMc = mc;
			mc.setInteractive(true);

			myTapBackListener.add(mc, onTap);
		}
	}

	public void setBusy (boolean value) {
		if (myIsBusy == value) return;

		myIsBusy = value;
	}

	public void setOpened (boolean value) {
		// A disposed door ignores the call, an unattached door throws, and an unchanged value
		// returns early.
		if (myIsDisposed) {
			return;
		}

		if (!myIsAttached) {
			throw new RuntimeException("Door is not attached");
		}

		if (myIsOpened == value) return;

		myIsOpened = value;

		updateDoors();
	}

	public boolean isOpened () {
		return myIsOpened;
	}

	private void updateDoors () {
		DisplayObject mc = myCurrentMc.getChildByName("door");
		DisplayObject leftMc = myCurrentMc.getChildByName("door_left");
		DisplayObject rightMc = myCurrentMc.getChildByName("door_right");

		// A single "door" leaf falls back into the right-leaf slot, so the main controller covers
		// both layouts.
		if (rightMc == null) {
			rightMc = mc;
		}

		if (rightMc != null) {
			myController.setDob(rightMc);
			if (myIsOpened) {
				myController.open();
			}
			else {
				myController.close();
			}
		}

		if (leftMc != null) {
			myLeftController.setDob(leftMc);
			if (myIsOpened) {
				myLeftController.open();
			}
			else {
				myLeftController.close();
			}
		}
	}

	public DisplayObjectContainer getHostMc () {
		return myHostMc;
	}

	public DisplayObjectContainer getCurrentMc () {
		return myCurrentMc;
	}

	public SlidingDoor getController () {
		return myController;
	}

	private void makeTapSound (boolean opened) {
		RsSoundPool pool = myRoom.getHouse().getLandscape().getYoStage().getSoundPool();

		if(pool == null) {
			return;
		}
		String soundName = opened ? openSoundName : closeSoundName;

		RsSoundPool.Sound sound = pool.requestSound("yolib/" + soundName);
		// Pans by the entry point: x 0 gives -1, half the landscape width gives 0 and full width
		// gives 1. enterScreenPoint must be set first.
		sound.pan = Math.min(1, Math.max(-1, enterScreenPoint.x / myRoom.getHouse().getLandscape().getWidth() * 2 - 1));
		// The volume is fixed at 0.4, which the clamp leaves unchanged.
		sound.volume = Math.min(1, Math.max(0, 0.4f));
		sound.start();
	}

	public void addActor (LandscapeActor actor) {
		// Inserted at index 0, so the actor sits behind the door's other children.
		myCurrentMc.addChildAt(actor, 0);
		myActors.add(actor);
	}

	public void removeActor (LandscapeActor actor) {
		// The actor must still have a parent. It is detached and then dropped from the list.
		actor.parent.removeChild(actor);
		myActors.remove(actor);
	}

}
