/*
 * Season book for the main land. Before the superclass attach it sizes and scales the landscape's
 * LandPart from the landscape info, and on content attach it gives the land the season sprite
 * tree.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.Range;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.LandscapeInfo;

public class LandSeasonBook extends SeasonBook {

	protected Range mySkyLevelRange = null;

	public LandSeasonBook(String name)
	{
		this(name, null);
	}

	public LandSeasonBook(String name, String seasonSpriteTreeName) {
		super(name, seasonSpriteTreeName);
	}

	@Override
	protected void doAttach () {
		updateLandPart();
		super.doAttach();
	}

	@Override
	protected void doContentAttach () {
		myLandscape.getLand().spriteTree = mySeasonSpriteTree;
	}

	private void updateLandPart () {
		LandPart land = getLandscape().getLand();
		LandscapeInfo info = getLandscape().info;

		int w = info.getWidth();
		int h = info.getHeight();

		float scale = 1;
		// When the info gives no width, the root of the season sprite tree, if it is a Sprite,
		// supplies the width, the height and the tree's scale.
		if (mySeasonSpriteTree != null && w == -1) {
			DisplayObjectContainer dob = mySeasonSpriteTree.requestRoot();
			if (dob instanceof Sprite) {
				Sprite image = (Sprite)dob;
				w = (int)image.getWidth();
				h = (int)image.getHeight();
				scale = mySeasonSpriteTree.scale;
			}
		}
		if (w != -1 && h != -1) {
			land.setSize(w, h);
		}

		land.setScale(scale);

		int horizonLevel = info.getHorizonLevel();
		if (horizonLevel != -1) {
			// Horizon and sky level range are in info units and are multiplied by the scale; for
			// example, horizon 300 at scale 0.5 becomes 150.
			land.setSkyHorizonLevel((int)(horizonLevel * scale));
		}

		Range skyLevelRange = info.getSkyLevelRange();
		if (skyLevelRange != null) {
			land.setSkyLevelRange(new Range(skyLevelRange.getStart() * scale, skyLevelRange.getEnd() * scale));
		}

		land.apply();

		land.setHitPointChecker(this);
	}

	@Override
	protected void doBeforeDetachSeason () {
	}

	public final void setSkyLevelRange (Range v) {
		mySkyLevelRange = v;
	}
}
