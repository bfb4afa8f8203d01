package yo.lib.landscape;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.sky.ClassicSkyLandscapePart;

/**
 * A built-in landscape whose art is not in the build: the live sky over a plain land, the sprite tree
 * "landSeasonBook_all" (.json and .png) in the landscape's folder, the same in every season (a clear
 * frame named after the landscape, and its "ground", one solid shape in the landscape's own colour).
 */
public class PlaceholderLandscape extends Landscape {
	private static final String ALL_SEASONS = "all";
	/**
	 * The land scrolls and tilts as the land itself, at the landscape's default distance to the land.
	 */
	private static final float PARALLAX_DISTANCE = 500;

	public PlaceholderLandscape() {
		name = "PlaceholderLandscape";
	}

	@Override
	protected void doInit() {
		getRootPart().add(new ClassicSkyLandscapePart("sky", "land"));
		LandSeasonBook book = new LandSeasonBook("landSeasonBook") {
			@Override
			protected String findSeasonKey() {
				return ALL_SEASONS;
			}
		};
		book.setParallaxDistance(PARALLAX_DISTANCE);
		getLand().add(book);
	}
}
