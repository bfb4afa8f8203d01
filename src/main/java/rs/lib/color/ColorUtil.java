package rs.lib.color;

/**
 * Colour helpers on 0xRRGGBB values.
 */
public class ColorUtil {

	/**
	 * Lightness of the picked colour moves by up to this much either way.
	 */
	private static final float LIGHTNESS_SPREAD = 0.05f;

	/**
	 * A colour drawn at random from the palette, its lightness varied a little so that two picks
	 * of the same entry are seldom identical.
	 */
	public static int randomise(int[] palette) {
		int color = palette[(int) (Math.random() * palette.length)];
		HslColor hsl = new HslColor();
		ColorModelConverter.colorToHsl(color, hsl);
		float l = hsl.getL() + (float) ((Math.random() * 2 - 1) * LIGHTNESS_SPREAD);
		hsl.set(hsl.getH(), hsl.getS(), Math.max(0, Math.min(1, l)));
		return ColorModelConverter.hslToColor(hsl);
	}
}
