package yo.lib.town.car;

/**
 * Honk sound names (under yolib/) shared by car models.
 */
public class CarSound {
	public static final String[] CUTE = {"honk-cute-01", "honk-cute-02"};
}
