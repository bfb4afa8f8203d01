package yo.lib.town.house;

import yo.lib.town.house.window.ClassicWindowBox;
import yo.lib.town.house.window.SimpleWindow;

/**
 * Builds the usual rooms of a house, each lit behind the window of the given name.
 */
public class RoomFactory {
	/**
	 * Someone is in a living room about two thirds of the dark evening, coming and going within
	 * half an hour.
	 */
	private static final float LIVING_VISITED_CHANCE = 0.7f;
	private static final long LIVING_VISITED_PERIOD_MS = 30 * 60 * 1000;
	/**
	 * Attics are seldom visited.
	 */
	private static final float ATTIC_VISITED_CHANCE = 0.3f;
	private static final long ATTIC_VISITED_PERIOD_MS = 20 * 60 * 1000;

	private House myHouse;

	public RoomFactory(House house) {
		myHouse = house;
	}

	/**
	 * A living room where people show at the window now and then.
	 */
	public Room livingClassic(String windowName) {
		Room room = new Room(myHouse, 1);
		room.light.setVisitedStyle(LIVING_VISITED_CHANCE, LIVING_VISITED_PERIOD_MS);
		windowClassic(room, windowName);
		return room;
	}

	/**
	 * A living room where nobody shows at the window.
	 */
	public Room livingEmpty(String windowName) {
		Room room = new Room(myHouse, 1);
		room.light.setVisitedStyle(LIVING_VISITED_CHANCE, LIVING_VISITED_PERIOD_MS);
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	public Room atticClassic(String windowName) {
		Room room = new Room(myHouse, 1);
		room.light.setVisitedStyle(ATTIC_VISITED_CHANCE, ATTIC_VISITED_PERIOD_MS);
		windowClassic(room, windowName);
		return room;
	}

	/**
	 * Adds a window to the room where people and cats show now and then.
	 */
	public SimpleWindow windowClassic(Room room, String windowName) {
		SimpleWindow window = new SimpleWindow(room, windowName);
		new ClassicWindowBox(window);
		room.addChild(window);
		return window;
	}
}
