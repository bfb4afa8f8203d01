package yo.lib.landscape.airport;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The poles along the airfield ("poles_mc"): they take the colour of things at their distance,
 * and the snow on them, when the art has it ("snow"), that of snow.
 */
public class Poles extends LandscapePart {
	private static final float DISTANCE = 250;

	public Poles() {
		super("poles_mc");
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
		DisplayObject snow = content.getChildByName("snow");
		if (snow != null) setDistanceColorTransform(snow, myDistance, "snow");
	}
}
