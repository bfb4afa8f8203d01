package yo.lib.landscape.airport;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The obstacle beacons ("beacons_mc"), one child each. By day they are dull lamps in the colour of
 * things at their distance. While it is dark for people they flash: each is lit for FLASH_MS of
 * every PERIOD_MS, one after another; paused with the landscape they keep their last state.
 */
public class Beacons extends LandscapePart {
	private static final float DISTANCE = 200;
	private static final float PERIOD_MS = 1600;
	private static final float FLASH_MS = 400;
	/**
	 * Brightness of an unlit beacon at night.
	 */
	private static final float OFF_LEVEL = 0.3f;

	private float[] myGroundCt = CtvUtil.createVector();
	private float[] myLightCt = CtvUtil.createVector();
	private float[] myOffCt = CtvUtil.createVector();
	private boolean myIsDark = false;
	private boolean myIsTicking = false;
	private float myTimeMs = 0;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myTimeMs = (myTimeMs + stageModel.ticker.lastDeltaMs) % PERIOD_MS;
			updateBeacons();
		}
	};

	public Beacons() {
		super("beacons_mc");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doDetach() {
		setTicking(false);
	}

	@Override
	protected void doPlay(boolean value) {
		updateTicking();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		myIsDark = stageModel.light.isDarkForHuman();
		stageModel.findColorTransform(myGroundCt, myDistance);
		stageModel.findColorTransform(myLightCt, myDistance, "light");
		CtvUtil.copy(myLightCt, myOffCt);
		for (int i = 0; i < 3; i++) {
			myOffCt[i] *= OFF_LEVEL;
		}
		updateTicking();
		updateBeacons();
	}

	private void updateTicking() {
		setTicking(isAttached() && myIsDark && isPlay());
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void updateBeacons() {
		DisplayObjectContainer content = getContentDob();
		int n = content.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject beacon = content.getChildAt(i);
			if (!myIsDark) {
				beacon.setColorTransform(myGroundCt);
				continue;
			}
			// Beacon i starts its flash i flash lengths after the first one.
			float t = (myTimeMs - i * FLASH_MS + n * PERIOD_MS) % PERIOD_MS;
			beacon.setColorTransform(t < FLASH_MS ? myLightCt : myOffCt);
		}
	}
}
