/*
 * Animates a wind-driven pump: the wheel turns on every ticker tick at a speed set from the 2D
 * wind speed. The body, wheel and vane share one distance tint, while an optional snow child gets
 * its own. update recomputes both speed and tint on full, weather or light changes. The tick
 * listener is added after the first update in doAttach and removed in doDetach.
 */
package yo.lib.landscape.americana;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WaterPump extends LandscapePart {
	private DisplayObject myBody;
	private DisplayObject mySnow;
	private DisplayObject myVane;
	private DisplayObject myWheel;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// Converts the last tick's milliseconds to seconds, so the rotation added per tick is
			// the speed times the elapsed time.
			float elapsed = stageModel.ticker.lastDeltaMs / 1000f;
			float delta = elapsed * myWheelRotationSpeed;
			myWheel.setRotation(delta + myWheel.getRotation());
		}
	};
	private float myWheelRotationSpeed = 0;

	public WaterPump() {
		super("waterPump");
	}

	@Override
	protected void doAttach() {
		myBody = getContentDob().getChildByName("body");
		mySnow = getContentDob().getChildByName("snow");
		// Without a "body" child, the whole content object is tinted.
		if (myBody == null) myBody = getContentDob();
		myVane = getContentDob().getChildByName("vane");
		myWheel = getContentDob().getChildByName("wheel");
		
		update();
		stageModel.ticker.onTick.add(tick);
	}
	
	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) {
			update();
		}
	}

	private void update() {
		float ws = stageModel.getWindSpeed2d();
		// Speed grows with the square of the wind speed, scaled by pi/180; squaring drops the
		// sign, so the next line restores it. For ws = -3: 9 * pi / 180 ≈ 0.157, negated to -0.157
		// per second.
		myWheelRotationSpeed = (float)(ws*ws*Math.PI/180);
		if (ws < 0) myWheelRotationSpeed = -myWheelRotationSpeed;
		stageModel.light.isDarkForHuman();
		DisplayObjectContainer content = (DisplayObjectContainer) getDob();
		float[] ctv = myBody.requestColorTransform();
		stageModel.findColorTransform(ctv, 1200);
		myBody.applyColorTransform();
		if (true) {
			DisplayObject c = myWheel;
			// The wheel and vane copy the body's transform, so all three are tinted alike.
			CtvUtil.copy(ctv, c.requestColorTransform());
			c.applyColorTransform();
		}
		if (true) {
			DisplayObject c = myVane;
			CtvUtil.copy(ctv, c.requestColorTransform());
			c.applyColorTransform();
		}
		if (mySnow != null) {
			ctv = mySnow.requestColorTransform();
			stageModel.findColorTransform(ctv, 1200, "snow");
			mySnow.applyColorTransform();
		}
	}
}
