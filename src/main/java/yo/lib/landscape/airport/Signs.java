package yo.lib.landscape.airport;

import rs.lib.color.CtvUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The airfield's signs ("signs_mc"). They are lit boxes: by day they take the colour of things at
 * their distance, and while it is dark for people they shine by themselves.
 */
public class Signs extends LandscapePart {
	private static final float DISTANCE = 200;

	private float[] myCt = CtvUtil.createVector();

	public Signs() {
		super("signs_mc");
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
		boolean dark = stageModel.light.isDarkForHuman();
		stageModel.findColorTransform(myCt, myDistance, dark ? "light" : "ground");
		getContentDob().setColorTransform(myCt);
	}
}
