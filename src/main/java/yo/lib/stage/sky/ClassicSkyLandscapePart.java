package yo.lib.stage.sky;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.sky.model.SkyModel;

/**
 * Shows the stage's ClassicSky in a landscape: while attached, the sky is a child of the
 * landscape, under its anchor (e.g. "land"), and it scrolls and tilts as a thing at the sky
 * model's distance.
 */
public class ClassicSkyLandscapePart extends LandscapePart {

	public ClassicSkyLandscapePart(String name) {
		this(name, null);
	}

	public ClassicSkyLandscapePart(String name, String anchor) {
		super(name, anchor);
	}

	@Override
	protected DisplayObject doCreateDob() {
		return getLandscapeHost().getClassicSky();
	}

	@Override
	protected void doReflectParallax() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		Landscape landscape = getLandscape();
		SkyModel skyModel = getLandscapeHost().getStageModel().getSkyModel();
		// the shift is in land units; the sky is laid out in the landscape's own pixels
		Point shift = landscape.projectShiftAtDistance(skyModel.getDistance());
		float scale = landscape.getContentScale();
		dob.setX(shift.x * scale);
		dob.setY(shift.y * scale);
	}
}
