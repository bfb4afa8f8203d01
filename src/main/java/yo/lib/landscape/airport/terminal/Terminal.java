package yo.lib.landscape.airport.terminal;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The terminal building ("terminal_mc") with the location's name on it. The building ("body")
 * takes the colour of things at its distance; the terminal works all night, so its windows
 * ("windows") are lit whenever it is dark for people.
 */
public class Terminal extends LandscapePart {
	private static final float DISTANCE = 280;

	private float[] myCt = CtvUtil.createVector();

	public Terminal() {
		super("terminal_mc");
		setDistance(DISTANCE);
		add(new LocationName());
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
		if (body != null) setDistanceColorTransform(body, myDistance);
		DisplayObject windows = content.getChildByName("windows");
		if (windows == null) return;
		boolean dark = stageModel.light.isDarkForHuman();
		windows.setVisible(dark);
		if (dark) {
			stageModel.findColorTransform(myCt, myDistance, "light");
			windows.setColorTransform(myCt);
		}
	}
}
