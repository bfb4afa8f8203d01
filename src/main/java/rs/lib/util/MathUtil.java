package rs.lib.util;

public class MathUtil {

	/**
	 * Maps value from the range [a1, a2] onto [b1, b2] linearly, clamped to the ends: outside the
	 * first range the result is b1 (on a1's side) or b2 (on a2's side). Either range may run
	 * downwards, e.g. (4, 0, 8, 1, 0) gives 0.5 and (0.55, 0.7, 0.4, 1, 0) gives 0.5.
	 */
	public static float linearReflection(float value, float a1, float a2, float b1, float b2) {
		float t = (value - a1) / (a2 - a1);
		if (t < 0) t = 0;
		else if (t > 1) t = 1;
		return b1 + t * (b2 - b1);
	}
}
