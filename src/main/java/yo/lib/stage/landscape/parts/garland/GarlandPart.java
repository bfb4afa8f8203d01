package yo.lib.stage.landscape.parts.garland;

import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A New Year garland of the landscape: the display object at the part's path, whose children are
 * the bulbs, shown while the new-year monitor shows garlands and blinking in the dark while the
 * landscape plays (see Garland for period, offPhase, frameFraction, style and glow alpha). The
 * bulbs take the light of the part's distance.
 */
public class GarlandPart extends LandscapePart {
	public float period = 1000;
	public float offPhase = 0.5f;
	public float frameFraction = 0;

	private int myStyle = 1;
	private float myGlowAlpha = 1;
	private Garland myGarland;
	private float[] myAirCt = new float[8];

	public GarlandPart(String name) {
		super(name);
	}

	public void setStyle(int style) {
		myStyle = style;
		if (myGarland != null) myGarland.setStyle(style);
	}

	public void setGlowAlpha(float value) {
		myGlowAlpha = value;
		if (myGarland != null) myGarland.setGlowAlpha(value);
	}

	@Override
	protected void doAttach() {
		myGarland = new Garland((DisplayObjectContainer) getDob(), stageModel.ticker);
		myGarland.period = period;
		myGarland.offPhase = offPhase;
		myGarland.frameFraction = frameFraction;
		myGarland.setStyle(myStyle);
		myGarland.setGlowAlpha(myGlowAlpha);
		myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		updateLight();
		myGarland.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		myGarland.dispose();
		myGarland = null;
	}

	@Override
	protected void doPlay(boolean value) {
		myGarland.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		stageModel.findColorTransform(myAirCt, myDistance, "light");
		myGarland.updateLight(myAirCt, stageModel.light.isDarkForHuman());
	}
}
