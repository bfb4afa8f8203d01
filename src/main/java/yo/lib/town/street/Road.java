package yo.lib.town.street;

/**
 * A way of the street map from (x1, z1) to (x2, z2): x is the screen x, z the depth. Coordinates
 * are given in vector units; StreetLife.initMap multiplies them by the landscape's vector scale.
 */
public class Road {
	public float x1;
	public float x2;
	public float z1;
	public float z2;

	public Road(float x1, float x2, float z1, float z2) {
		this.x1 = x1;
		this.x2 = x2;
		this.z1 = z1;
		this.z2 = z2;
	}

	public void applyVectorScale(float scale) {
		x1 *= scale;
		x2 *= scale;
		z1 *= scale;
		z2 *= scale;
	}
}
