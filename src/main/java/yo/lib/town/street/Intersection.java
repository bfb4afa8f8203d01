package yo.lib.town.street;

/**
 * A crossing of the street map: the index of a street in StreetLife.streets and of an avenue in
 * StreetLife.avenues.
 */
public class Intersection {
	public int street;
	public int avenue;

	public Intersection(int street, int avenue) {
		this.street = street;
		this.avenue = avenue;
	}
}
