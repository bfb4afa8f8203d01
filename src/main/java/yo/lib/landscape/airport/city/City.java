package yo.lib.landscape.airport.city;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The city beyond the airfield ("city_mc"): its buildings ("body") take the colour of things far
 * away, and their windows light at night as BuildingLights decides, one room a window.
 */
public class City extends LandscapePart {
	public static final float DISTANCE = 3000;
	/**
	 * The blocks of windows, in vector units from the city's origin: left, top, columns, rows,
	 * window width and height, and the step from one window to the next across and down.
	 */
	private static final float[][] BLOCKS = new float[][] {
		{ 6, 24, 3, 8, 5, 4, 8, 8 },
		{ 44, 6, 4, 11, 5, 4, 8, 8 },
		{ 92, 40, 5, 6, 5, 4, 8, 8 },
		{ 146, 16, 3, 9, 5, 4, 8, 8 },
		{ 184, 48, 6, 5, 5, 4, 8, 8 }
	};

	private BuildingLights myLights;
	private float[] myCt = CtvUtil.createVector();

	public City() {
		super("city_mc");
		setDistance(DISTANCE);
		setParallaxDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		int count = 0;
		for (int i = 0; i < BLOCKS.length; i++) {
			count += (int) (BLOCKS[i][2] * BLOCKS[i][3]);
		}
		myLights = new BuildingLights(count);
		myLights.name = "city_lights";
		addWindows(myLights.windowSheet);
		myLights.windowSheet.complete();
		getContentDob().addChild(myLights);
		myLights.setPlay(isPlay());
		update();
	}

	@Override
	protected void doDetach() {
		getContentDob().removeChild(myLights);
		myLights.dispose();
		myLights = null;
	}

	@Override
	protected void doPlay(boolean value) {
		myLights.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all) update();
		else if (delta.light) updateLight();
	}

	private void addWindows(BuildingWindowSheet sheet) {
		float scale = getVectorScale();
		for (int i = 0; i < BLOCKS.length; i++) {
			float[] b = BLOCKS[i];
			for (int row = 0; row < b[3]; row++) {
				for (int col = 0; col < b[2]; col++) {
					sheet.currentRoomCount++;
					sheet.addWindow(BlFactory.randomiseDistantWindowColor(),
						(b[0] + col * b[6]) * scale, (b[1] + row * b[7]) * scale,
						(float) Math.ceil(b[4] * scale), (float) Math.ceil(b[5] * scale));
				}
			}
		}
	}

	private void update() {
		myLights.setMoment(stageModel.moment);
		myLights.setLocationInfo(stageModel.getLocation().getInfo());
		updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer content = getContentDob();
		DisplayObject body = content.getChildByName("body");
		if (body != null) setDistanceColorTransform(body, myDistance);
		stageModel.findColorTransform(myCt, myDistance, "light");
		myLights.updateAirColorTransform(myCt);
	}
}
