package rs.lib.color;

/**
 * A colour as hue (degrees, 0 to 360), saturation and lightness (0 to 1); filled by
 * ColorModelConverter.
 */
public class HslColor {

	private float myH;
	private float myS;
	private float myL;

	void set(float h, float s, float l) {
		myH = h;
		myS = s;
		myL = l;
	}

	float getH() {
		return myH;
	}

	float getS() {
		return myS;
	}

	public float getL() {
		return myL;
	}
}
