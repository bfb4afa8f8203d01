/*
 * Constant arrays of packed RGB colours, one array per body part or garment, from which a man's
 * look is picked. Callers take an entry at random, as ManBody.randomiseSkin does with
 * RandomUtil.intArrayValue, so adding an entry to an array widens that choice without touching the
 * code that uses it.
 */
package yo.lib.town.man;

/**
 * Palettes (0xRRGGBB) that men's bodies and clothes are drawn from.
 */
public class ManColor {
	/**
	 * ManBody.randomiseSkin copies the one entry it picks here into both skinTone and skinColor,
	 * so a freshly randomised man starts with the two equal.
	 */
	public static final int[] SKIN = {0xf6d3b3, 0xf1c7a0, 0xe8b48c, 0xc68e63, 0x8d5a3b, 0x555555};
	public static final int[] HAIR = {0x2b1d14, 0x4a3020, 0x6b4a2b, 0xa07040, 0xd8b878, 0x888888, 0x1a1a1a};
	public static final int[] COAT = {0x3b3b45, 0x4a5a6a, 0x6b4e3a, 0x2e3d52, 0x5c5c5c, 0x7a6a55};
	public static final int[] PANTS = {0x2f2f38, 0x3d4656, 0x54483a, 0x444444, 0x2a3a5a};
	public static final int[] BUSINESS_HAT = {0x2b2b2b, 0x3e3a36, 0x4a4032, 0x333a45};
	public static final int[] BUSINESS_SHOES = {0x1e1a18, 0x3a2a1e, 0x2a2a2a};
	public static final int[] SNEAKERS = {0xeeeeee, 0xd04040, 0x4060c0, 0x40a060};
	public static final int[] BASEBALL_CAP = {0xd03030, 0x3050c0, 0x30a050, 0xe0c030, 0xeeeeee};
	public static final int[] USHANKA = {0x5a4636, 0x3a3a3a, 0x6e6256};
	public static final int[] MILITARY = {0x5a6340, 0x4e5636, 0x6b6b4a};
	public static final int[] BUBBA_TSHIRT = {0xf0f0f0, 0xe0e8f0};
	public static final int[] BUBBA_STRIPES = {0x3050a0, 0xc03030};
	public static final int[] SUMMER_COSTUME = {0xf0ead8, 0xe6dcc0, 0xd8e0e8};
	public static final int[] BOW_TIE = {0xb02030, 0x202020, 0x203070};
	public static final int[] SCARF = {0xc03030, 0x3050a0, 0xe0c040, 0x40a060, 0x804080};
	public static final int[] UMBRELLA = {0x202020, 0xc03030, 0x3050c0, 0xe0c030, 0x40a060, 0x8040a0};
	public static final int[] SOCKS = {0xeeeeee, 0x303030, 0xc03030, 0x3050c0};
}
