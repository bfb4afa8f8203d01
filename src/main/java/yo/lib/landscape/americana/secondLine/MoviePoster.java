/*
 * Pairs a film title shown on the marquee with its poster symbol name.
 */
package yo.lib.landscape.americana.secondLine;

public class MoviePoster {
	public String title;
	public String symbolName;

	public MoviePoster(String title, String symbolName) {
		super();
		this.title = title;
		this.symbolName = symbolName;
	}
}
