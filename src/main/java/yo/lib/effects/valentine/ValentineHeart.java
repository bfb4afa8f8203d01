package yo.lib.effects.valentine;

import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A heart sign for Valentine's Day, built from the "ValentineHeartSymbol" container: its "body"
 * (the container itself when there is none) and an optional "glow". By day the heart takes the
 * colour of things at its distance. When it is dark for people it shines by itself and beats:
 * every 1.2 s the glow flares up and fades. container is set from attach until detach.
 */
public class ValentineHeart {
	/**
	 * One beat, ms; the glow flares in its first part and fades over the rest.
	 */
	private static final float BEAT_PERIOD_MS = 1200;
	private static final float MIN_GLOW_ALPHA = 0.35f;

	public DisplayObjectContainer container;

	private YoStageModel myStageModel;
	private float myDistance;
	private DisplayObject myBody;
	private DisplayObject myGlow;
	private boolean myIsDark = false;
	private boolean myIsTicking = false;
	private float myBeatMs = 0;
	private float[] myCt = CtvUtil.createVector();

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
			if (delta.all || delta.light) updateLight();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myBeatMs = (myBeatMs + myStageModel.ticker.lastDeltaMs) % BEAT_PERIOD_MS;
			updateBeat();
		}
	};

	public ValentineHeart(YoStageModel stageModel, float distance) {
		myStageModel = stageModel;
		myDistance = distance;
	}

	public void attach(DisplayObjectContainer c) {
		container = c;
		myBody = c.getChildByName("body");
		if (myBody == null) myBody = c;
		myGlow = c.getChildByName("glow");
		myBeatMs = 0;
		myStageModel.onChange.add(onStageModelChange);
		updateLight();
	}

	public void detach() {
		myStageModel.onChange.remove(onStageModelChange);
		setTicking(false);
		container = null;
		myBody = null;
		myGlow = null;
	}

	private void updateLight() {
		myIsDark = myStageModel.light.isDarkForHuman();
		myStageModel.findColorTransform(myCt, myDistance, myIsDark ? "light" : "ground");
		myBody.setColorTransform(myCt);
		if (myGlow != null) {
			myGlow.setVisible(myIsDark);
			if (myIsDark) myGlow.setColorTransform(myCt);
		}
		setTicking(myIsDark && myGlow != null);
		updateBeat();
	}

	private void updateBeat() {
		if (myGlow == null || !myIsDark) return;
		float t = myBeatMs / BEAT_PERIOD_MS;
		// A quick rise in the first fifth of the beat, then a slow fade.
		float k = t < 0.2f ? t / 0.2f : 1 - (t - 0.2f) / 0.8f;
		myGlow.setAlpha(MIN_GLOW_ALPHA + (1 - MIN_GLOW_ALPHA) * k);
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) myStageModel.ticker.onTick.add(onTick);
		else myStageModel.ticker.onTick.remove(onTick);
	}
}
