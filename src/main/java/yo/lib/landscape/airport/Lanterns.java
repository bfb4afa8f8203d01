package yo.lib.landscape.airport;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The apron's lamp posts ("lanterns_mc"): the posts ("body") take the colour of things at their
 * distance, and their lamps ("lights") burn while it is dark for people.
 */
public class Lanterns extends LandscapePart {
	private static final float DISTANCE = 250;

	private float[] myCt = CtvUtil.createVector();

	public Lanterns() {
		super("lanterns_mc");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		DisplayObject body = content.getChildByName("body");
		setDistanceColorTransform(body != null ? body : content, myDistance);
		DisplayObject lights = content.getChildByName("lights");
		if (lights == null) return;
		boolean dark = stageModel.light.isDarkForHuman();
		lights.setVisible(dark);
		if (dark) {
			stageModel.findColorTransform(myCt, myDistance, "light");
			lights.setColorTransform(myCt);
		}
	}
}
