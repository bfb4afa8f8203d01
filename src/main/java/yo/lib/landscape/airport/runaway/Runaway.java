package yo.lib.landscape.airport.runaway;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The runway ("runaway_mc") with the planes that use it. Its "body" takes the colour of the
 * ground at its distance; its edge lights ("lights") burn while it is dark for people.
 */
public class Runaway extends LandscapePart {
	private static final float DISTANCE = 250;

	private PlanesPart myPlanesPart;
	private float[] myCt = CtvUtil.createVector();

	public Runaway() {
		super("runaway_mc");
		setDistance(DISTANCE);
		myPlanesPart = new PlanesPart("planes_mc", null);
		add(myPlanesPart);
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	public PlanesPart getPlanesPart() {
		return myPlanesPart;
	}

	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		DisplayObject body = content.getChildByName("body");
		if (body != null) setDistanceColorTransform(body, myDistance);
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
