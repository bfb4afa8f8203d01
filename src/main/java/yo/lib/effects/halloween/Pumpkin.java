package yo.lib.effects.halloween;

import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A Halloween jack-o'-lantern built from the land's "PumpkinSymbol": its "body" takes the colour
 * of things at its distance (distance when set, else its z in meters), and the candle inside
 * lights its face ("light") when it is dark for people, flickering while it plays.
 */
public class Pumpkin extends LandscapeActor {
	private static final float MIN_FLAME = 0.65f;
	/**
	 * Alpha change of the flame per ms at most.
	 */
	private static final float FLICKER_SPEED = 0.004f;

	private DisplayObject myBody;
	private DisplayObject myLight;
	private boolean myIsDark = false;
	private float myFlame = 1;
	private float myTargetFlame = 1;
	private float[] myCt = CtvUtil.createVector();

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
			if (delta.all || delta.light) updateLight();
		}
	};

	public Pumpkin(Landscape landscape) {
		super(landscape, landscape.getLand().spriteTree.buildDobForKey("PumpkinSymbol"));
		name = "pumpkin";
		myBody = getContainer().getChildByName("body");
		if (myBody == null) myBody = getContainer();
		myLight = getContainer().getChildByName("light");
		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	@Override
	protected void doDispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// The depth is known once placed.
		updateLight();
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);
		if (!myIsDark || myLight == null) return;
		if (myFlame == myTargetFlame) {
			myTargetFlame = MIN_FLAME + (float) Math.random() * (1 - MIN_FLAME);
		}
		float step = FLICKER_SPEED * delta;
		if (Math.abs(myTargetFlame - myFlame) <= step) myFlame = myTargetFlame;
		else myFlame += myTargetFlame > myFlame ? step : -step;
		myLight.setAlpha(myFlame);
	}

	private void updateLight() {
		float d = distance;
		if (Float.isNaN(d)) d = getZ() / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(myCt, d);
		myBody.setColorTransform(myCt);
		myIsDark = myLandscape.getStageModel().light.isDarkForHuman();
		if (myLight == null) return;
		myLight.setVisible(myIsDark);
		if (myIsDark) {
			myLandscape.getStageModel().findColorTransform(myCt, d, "light");
			myLight.setColorTransform(myCt);
			myLight.setAlpha(myFlame);
		}
	}
}
