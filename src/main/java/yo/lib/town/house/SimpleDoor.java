package yo.lib.town.house;

/**
 * A door of a room: the house's "door_day"/"door_night" clips, or those inside the house's child
 * of the given name.
 */
public class SimpleDoor extends Door {

	public SimpleDoor(Room room) {
		super(room, null);
	}

	public SimpleDoor(Room room, String name) {
		super(room, name);
	}
}
