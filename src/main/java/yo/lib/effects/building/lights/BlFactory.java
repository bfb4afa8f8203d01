package yo.lib.effects.building.lights;

import rs.lib.util.RandomUtil;

/**
 * Colours of lit windows for building lights.
 */
public class BlFactory {
	/**
	 * Seen from far away most windows glow warm (lamps), some cold (daylight lamps, screens).
	 */
	private static final int[] DISTANT_WINDOW_COLORS = new int[] {
		0xffe7a1, 0xffd47f, 0xffc66b, 0xfff2d2, 0xfbe3b8, 0xd9e6ff
	};

	public static int randomiseDistantWindowColor() {
		return RandomUtil.intArrayValue(DISTANT_WINDOW_COLORS);
	}
}
