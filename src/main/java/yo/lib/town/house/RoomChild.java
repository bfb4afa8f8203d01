package yo.lib.town.house;

import rs.lib.color.CtvUtil;

/**
 * A thing of a room that the room's light shows (a window, a door). The room passes on attach,
 * detach, play and the house colour transforms: myCt for lit surfaces and myAirCt for lights.
 */
public abstract class RoomChild {
	protected Room myRoom;
	protected float[] myCt = CtvUtil.createVector();
	protected float[] myAirCt = CtvUtil.createVector();
	protected boolean myIsPlay = false;
	protected boolean myIsDisposed = false;

	public RoomChild(Room room) {
		myRoom = room;
	}

	public void dispose() {
		myIsDisposed = true;
	}

	public abstract void attach();

	public abstract void detach();

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
	}

	protected abstract void doPlay(boolean value);

	public void updateLight(float[] ct, float[] airCt) {
		CtvUtil.copy(ct, myCt);
		CtvUtil.copy(airCt, myAirCt);
		doUpdateLight();
	}

	protected abstract void doUpdateLight();

	public Room getRoom() {
		return myRoom;
	}

	public House getHouse() {
		return myRoom.getHouse();
	}
}
