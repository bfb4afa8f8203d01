package yo.lib.stage.landscape.picture;

import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.sky.ClassicSkyLandscapePart;

/**
 * A landscape made of a photo (LandscapeInfo's photo and mask, in a .yla archive or beside a
 * .ywlj file): the photo is the land, with its sky cut out where the mask is, and the live sky
 * shows through. A photo kept with its own sky (hasSky false) covers the whole view instead. The
 * photo is the same in every season.
 */
public class PictureLandscape extends Landscape {
	private static final String PICTURE_SEASON = "picture";
	/**
	 * The photo scrolls and tilts as the land itself, at the landscape's default distance to the
	 * land.
	 */
	private static final float PARALLAX_DISTANCE = 500;

	public PictureLandscape() {
		name = "PictureLandscape";
	}

	@Override
	protected void doInit() {
		if (info.hasSky()) {
			getRootPart().add(new ClassicSkyLandscapePart("sky", "land"));
		}
		LandSeasonBook book = new LandSeasonBook("picture") {
			@Override
			protected String findSeasonKey() {
				return PICTURE_SEASON;
			}

			@Override
			protected SpriteTreeLoadTask createSeasonLoadTask(String seasonKey) {
				return new PictureSeasonLoadTask(getLandscape().getYoStage().getRenderer(), getLandscape().info);
			}
		};
		book.setParallaxDistance(PARALLAX_DISTANCE);
		getLand().add(book);
	}

	@Override
	public boolean wantSky() {
		return info.hasSky();
	}
}
