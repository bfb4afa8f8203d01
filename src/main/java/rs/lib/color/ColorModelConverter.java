/*
 * Converts between packed 0xRRGGBB ints and HSL held in an HslColor, with hue in degrees and
 * saturation and lightness in 0..1; hslToColor reads one shared ramp at three hue offsets.
 */
package rs.lib.color;

/**
 * Conversions between 0xRRGGBB colours and HSL.
 */
public class ColorModelConverter {

	public static void colorToHsl(int color, HslColor out) {
		float r = ((color >>> 16) & 0xff) / 255f;
		float g = ((color >> 8) & 0xff) / 255f;
		float b = (color & 0xff) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float d = max - min;
		if (d == 0) {
			// grey: no hue, no saturation
			out.set(0, 0, l);
			return;
		}
		float s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
		float h;
		if (max == r) {
			// Hue sector 0..6; adding 6 when g < b keeps it non-negative. E.g. 0xFF0000 gives l
			// 0.5, d 1, s 1, h 0.
			h = (g - b) / d + (g < b ? 6 : 0);
		}
		else if (max == g) {
			h = (b - r) / d + 2;
		}
		else {
			h = (r - g) / d + 4;
		}
		out.set(h * 60, s, l);
	}

	public static int hslToColor(HslColor hsl) {
		float s = hsl.getS();
		float l = hsl.getL();
		float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
		float p = 2 * l - q;
		float h = hsl.getH() / 360;
		// Red reads the ramp a third of a turn ahead and blue a third behind; hueToChannel wraps
		// these back into 0..1.
		int r = Math.round(hueToChannel(p, q, h + 1 / 3f) * 255);
		int g = Math.round(hueToChannel(p, q, h) * 255);
		int b = Math.round(hueToChannel(p, q, h - 1 / 3f) * 255);
		return (r << 16) | (g << 8) | b;
	}

	private static float hueToChannel(float p, float q, float t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}
}
