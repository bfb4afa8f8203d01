package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in a YoStageModel since its last apply(): everything (all), the light, the day
 * (date or season) or the weather; momentModelDelta is the moment model's own delta when the
 * change came from it, else null.
 */
public class YoStageModelDelta {
	public boolean all = false;
	public boolean light = false;
	public boolean day = false;
	public boolean weather = false;
	public MomentModelDelta momentModelDelta;
}
