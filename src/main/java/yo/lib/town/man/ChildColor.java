package yo.lib.town.man;

/**
 * Bright palettes (0xRRGGBB) for children's clothes, also worn by grown-ups in T-shirts.
 */
public class ChildColor {
	public static final int[] COAT = {0xe04040, 0x40a0e0, 0xf0c020, 0x50c060, 0xf08030, 0xa060d0, 0xf070a0};
}
