package yo.lib.town.street;

import java.util.ArrayList;

/**
 * A way across the streets, from the depth z1 at x1 to z2 at x2, w1 and w2 wide at its two ends.
 */
public class Avenue extends Road {
	public float w1;
	public float w2;

	/**
	 * The streets this avenue crosses, filled by StreetLife.initMap from the intersections.
	 */
	public ArrayList<Street> streets = new ArrayList<Street>();

	public Avenue(float x1, float x2, float w1, float w2, float z1, float z2) {
		super(x1, x2, z1, z2);
		this.w1 = w1;
		this.w2 = w2;
	}

	@Override
	public void applyVectorScale(float scale) {
		super.applyVectorScale(scale);
		w1 *= scale;
		w2 *= scale;
	}

	/**
	 * The x of a walker at depth z: walkers going away (direction 3) keep to the right half of the
	 * avenue, walkers coming nearer to the left half.
	 */
	public float getXForZ(float z, int direction) {
		float t = z2 == z1 ? 0 : (z - z1) / (z2 - z1);
		float x = x1 + (x2 - x1) * t;
		float w = w1 + (w2 - w1) * t;
		return x + (direction == 3 ? w : -w) / 4;
	}
}
