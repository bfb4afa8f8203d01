package yo.lib.town.house.window;

import yo.lib.town.house.Room;

/**
 * A window of a room: the sprites of the given name in the house's "windows_day" and
 * "windows_night" layers.
 */
public class SimpleWindow extends Window {

	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
