package yo.lib.town.street;

/**
 * A place on the street map. NaN x or z leave the coordinate to whoever takes the place (the
 * current one of an actor already there, or a random one). anchor 0 uses x; 1 puts an actor at the
 * street end it enters by, 2 at the end it leaves by. direction is the way an actor there faces:
 * 1 left, 2 right, 3 away along an avenue, 4 nearer; 0 keeps its own.
 */
public class StreetLocation {
	public Road road;
	public StreetLane lane;
	public float x = Float.NaN;
	public float z = Float.NaN;
	public int anchor = 0;
	public int direction = 0;
}
