/*
 * Lists body colours for each car model, with four to six entries each; a car constructor picks
 * one at random with RandomUtil.intArrayValue, as Fiat500 does with CUTE and FordCrown with
 * FORD_CROWN.
 */
package yo.lib.town.car;

/**
 * Body colour palettes (0xRRGGBB) of the car models.
 */
public class CarColor {
	public static final int[] POBEDA = {0x577ba3, 0x6b8f6b, 0x8c8c8c, 0x3b3b3b, 0xb8a88a, 0x7a4b3a};
	public static final int[] MUSTANG = {0xc0392b, 0x2c3e50, 0x65a357, 0xe6e6e6, 0xf1c40f, 0x2980b9};
	public static final int[] TAXI = {0xd1789b, 0x5d8aa8, 0x9c9c9c, 0x7d6b5a, 0xe3d3a3};
	public static final int[] BUG = {0x84b8d1, 0xe38168, 0xa4d2a8, 0xf2e8cd, 0xffb4bf};
	public static final int[] CUTE = {0xffb4bf, 0xa4d2a8, 0x84b8d1, 0xfff5c0, 0xecd6af};
	/**
	 * A FordCrown set as police replaces this random pick with fixed black and white in
	 * doInitVehicle.
	 */
	public static final int[] FORD_CROWN = {0x2c2c2c, 0x6e7f8f, 0x8a3b3b, 0xd8d0c0};
	public static final int[] ROVER = {0x4b5d3a, 0x6b705c, 0xc2b280, 0x2f3e46};
	public static final int[] BUS = {0xd9534f, 0x3a78b5, 0x4a9a5a, 0xe0a030};
}
