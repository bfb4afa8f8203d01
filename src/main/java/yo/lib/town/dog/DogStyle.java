package yo.lib.town.dog;

/**
 * A coat of a dog.
 */
public class DogStyle {
	public int color;

	public DogStyle(int color) {
		this.color = color;
	}
}
