package rs.lib.color;

import rs.lib.pixi.DisplayObject;

/**
 * Colour transform vectors: float[8] with the red, green, blue and alpha multipliers in 0..3 and
 * the red, green, blue and alpha offsets in 4..7, all on the 0..1 scale. A colour c becomes
 * c * multiplier + offset, channel by channel.
 */
public class CtvUtil {

	/**
	 * The identity transform.
	 */
	public static float[] createVector() {
		return new float[] { 1, 1, 1, 1, 0, 0, 0, 0 };
	}

	/**
	 * Transform that applies a first and b after it, written to out (which may be a or b).
	 */
	public static float[] concatTransforms(float[] a, float[] b, float[] out) {
		for (int i = 0; i < 4; i++) {
			float am = a[i];
			float ao = a[i + 4];
			float bm = b[i];
			out[i] = am * bm;
			out[i + 4] = ao * bm + b[i + 4];
		}
		return out;
	}

	/**
	 * a becomes a followed by b.
	 */
	public static float[] concatTransforms(float[] a, float[] b) {
		return concatTransforms(a, b, a);
	}

	public static void copy(float[] from, float[] to) {
		System.arraycopy(from, 0, to, 0, 8);
	}

	/**
	 * The display object takes a copy of ctv as its own transform.
	 */
	public static void fill(DisplayObject dob, float[] ctv) {
		copy(ctv, dob.requestColorTransform());
		dob.applyColorTransform();
	}

	/**
	 * Paints in the plain 0xRRGGBB colour: colour channels are replaced by it, alpha is kept.
	 */
	public static void colorTransform(float[] ctv, int color) {
		ctv[0] = 0;
		ctv[1] = 0;
		ctv[2] = 0;
		ctv[3] = 1;
		ctv[4] = ((color >>> 16) & 0xff) / 255f;
		ctv[5] = ((color >> 8) & 0xff) / 255f;
		ctv[6] = (color & 0xff) / 255f;
		ctv[7] = 0;
	}

	/**
	 * Lights with the 0xRRGGBB colour: each colour channel is multiplied by it, alpha is kept.
	 */
	public static void colorLightTransform(float[] ctv, int color) {
		ctv[0] = ((color >>> 16) & 0xff) / 255f;
		ctv[1] = ((color >> 8) & 0xff) / 255f;
		ctv[2] = (color & 0xff) / 255f;
		ctv[3] = 1;
		ctv[4] = 0;
		ctv[5] = 0;
		ctv[6] = 0;
		ctv[7] = 0;
	}
}
