package yo.lib.stage.landscape.parts;

import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A still object of the landscape (a tree, a fence, a mountain) at a distance: lit by the stage's
 * light and covered by the air in between, with the snow colours in winter when snowInWinter is
 * on. interactive decides whether it takes touches.
 */
public class StaticObjectPart extends LandscapePart {
	public boolean interactive = true;
	public boolean snowInWinter = false;

	public StaticObjectPart(String name, float distance) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		getDob().setInteractive(interactive);
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || snowInWinter && delta.day) {
			update();
		}
	}

	private void update() {
		String groundName = "ground";
		if (snowInWinter && RsUtil.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER)) {
			groundName = "snow";
		}
		setDistanceColorTransform(getDob(), myDistance, groundName);
	}
}
