package yo.lib.effects.halloween;

import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * One Pumpkin in the parent's content on Halloween (the day's notable date 1), placed at x, y in
 * vector units and at the part's distance. Its scale is identityScale made up to
 * scaleRadiusPercent bigger or smaller at random, and it leans a little.
 */
public class HalloweenPumpkinPart extends LandscapePart {
	/**
	 * Lean either way, degrees.
	 */
	private static final float MAX_TILT = 10;

	public float x = 0;
	public float y = 0;
	public float scaleRadiusPercent = 0;
	public float identityScale = 1;

	private Pumpkin myPumpkin;

	public HalloweenPumpkinPart(float distance) {
		super(null);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		removePumpkin();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myPumpkin != null) myPumpkin.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) updateContent();
	}

	private void updateContent() {
		boolean need = stageModel.getDay().isNotableDate(1);
		if (need == (myPumpkin != null)) return;
		if (need) addPumpkin();
		else removePumpkin();
	}

	private void addPumpkin() {
		Pumpkin pumpkin = new Pumpkin(getLandscape());
		pumpkin.distance = myDistance;
		float scale = identityScale * (1 + RandomUtil.range2(-scaleRadiusPercent, scaleRadiusPercent));
		pumpkin.setScale(scale);
		pumpkin.setRotation((float) (Math.PI * RandomUtil.range2(-MAX_TILT, MAX_TILT) / 180));
		pumpkin.setX(x * getVectorScale());
		pumpkin.setY(y * getVectorScale());
		pumpkin.setPlay(isPlay());
		myPumpkin = pumpkin;
		getContentDob().addChild(pumpkin);
	}

	private void removePumpkin() {
		if (myPumpkin == null) return;
		if (myPumpkin.parent != null) myPumpkin.parent.removeChild(myPumpkin);
		myPumpkin.dispose();
		myPumpkin = null;
	}
}
