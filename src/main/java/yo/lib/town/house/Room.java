package yo.lib.town.house;

import java.util.ArrayList;

/**
 * A room of a house: its light and the windows and doors it lights. type is 1 for a living room
 * and 2 for a shop, which opens at wakeTime and closes at sleepTime (hours). A new room joins its
 * house at once.
 */
public class Room {
	public RoomLight light;
	public int type;
	public float wakeTime = Float.NaN;
	public float sleepTime = Float.NaN;

	private House myHouse;
	private ArrayList<RoomChild> myChildren = new ArrayList<RoomChild>();
	private boolean myIsPlay = false;

	public Room(House house, int type) {
		myHouse = house;
		this.type = type;
		light = new RoomLight(this);
		house.addRoom(this);
	}

	public void addChild(RoomChild child) {
		myChildren.add(child);
		child.setPlay(myIsPlay);
		if (myHouse.isAttached()) child.attach();
	}

	public void attach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).attach();
		}
	}

	public void detach() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).detach();
		}
	}

	public void dispose() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).dispose();
		}
		myChildren.clear();
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).setPlay(value);
		}
	}

	public void updateLight(float[] ct, float[] airCt) {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).updateLight(ct, airCt);
		}
	}

	public House getHouse() {
		return myHouse;
	}
}
