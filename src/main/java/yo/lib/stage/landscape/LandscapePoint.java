package yo.lib.stage.landscape;

/**
 * A point of a landscape in vector units; y is NaN for a point on the ground given by x and z
 * alone.
 */
public class LandscapePoint {
	public float x;
	public float y;
	public float z;

	public LandscapePoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static LandscapePoint xyz(float x, float y, float z) {
		return new LandscapePoint(x, y, z);
	}

	public static LandscapePoint xz(float x, float z) {
		return new LandscapePoint(x, Float.NaN, z);
	}
}
