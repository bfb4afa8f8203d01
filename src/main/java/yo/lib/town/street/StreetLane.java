package yo.lib.town.street;

import java.util.List;

/**
 * A lane of a car street: the direction its traffic drives (1 to the left, 2 to the right) and
 * the depth band (z1 to z2) its vehicles keep to. pois are the places along the lane a vehicle may
 * stop at (doorways of the houses beside it).
 */
public class StreetLane {
	public int direction;
	public float z1;
	public float z2;
	public Street street;
	public List<StreetLocation> pois;

	public StreetLane(int direction, float z1, float z2) {
		this.direction = direction;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void applyVectorScale(float scale) {
		z1 *= scale;
		z2 *= scale;
	}
}
