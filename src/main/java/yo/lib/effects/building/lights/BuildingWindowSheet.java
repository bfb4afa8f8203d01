package yo.lib.effects.building.lights;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;

/**
 * The lit windows of far buildings, one plain rectangle each in its lamp colour. Windows belong
 * to rooms: raise currentRoomCount to open a new room, and the windows added after that light
 * with it. complete() closes the sheet; only then can rooms be switched. A window shows only
 * while its room is on.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
	/**
	 * The number of rooms opened so far; a window added now belongs to the last one.
	 */
	public int currentRoomCount = 0;

	private ArrayList<Quad> myWindows;
	private ArrayList<Integer> myWindowRooms;
	/**
	 * Per room, its windows' indices; built by complete().
	 */
	private int[][] myRoomWindows;
	private boolean[] myRoomOn;

	public BuildingWindowSheet(int windowCount) {
		myWindows = new ArrayList<>(windowCount);
		myWindowRooms = new ArrayList<>(windowCount);
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		if (myRoomWindows != null) {
			D.severe("BuildingWindowSheet.addWindow(), the sheet is complete");
			return;
		}
		// A window added before any room was opened gets a room of its own.
		if (currentRoomCount == 0) {
			currentRoomCount = 1;
		}
		Quad window = new Quad();
		window.name = "w" + myWindows.size();
		window.setSize(width, height);
		window.setX(x);
		window.setY(y);
		window.setColor(color);
		window.setVisible(false);
		addChild(window);
		myWindows.add(window);
		myWindowRooms.add(currentRoomCount - 1);
	}

	public void complete() {
		int[] counts = new int[currentRoomCount];
		int n = myWindowRooms.size();
		for (int i = 0; i < n; i++) {
			counts[myWindowRooms.get(i)]++;
		}
		myRoomWindows = new int[currentRoomCount][];
		for (int i = 0; i < currentRoomCount; i++) {
			myRoomWindows[i] = new int[counts[i]];
			counts[i] = 0;
		}
		for (int i = 0; i < n; i++) {
			int room = myWindowRooms.get(i);
			myRoomWindows[room][counts[room]++] = i;
		}
		myRoomOn = new boolean[currentRoomCount];
	}

	public boolean isComplete() {
		return myRoomWindows != null;
	}

	public int getRoomCount() {
		return myRoomOn == null ? 0 : myRoomOn.length;
	}

	public int getWindowCount() {
		return myWindows.size();
	}

	public boolean isRoomOn(int room) {
		return myRoomOn[room];
	}

	public void setRoomOn(int room, boolean value) {
		if (myRoomOn[room] == value) return;
		myRoomOn[room] = value;
		int[] windows = myRoomWindows[room];
		for (int i = 0; i < windows.length; i++) {
			myWindows.get(windows[i]).setVisible(value);
		}
	}
}
