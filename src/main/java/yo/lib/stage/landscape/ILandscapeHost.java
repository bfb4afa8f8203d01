package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

/**
 * The stage a landscape is attached to: the model it draws and the sky it may show.
 */
public interface ILandscapeHost {
	YoStageModel getStageModel();

	ClassicSky getClassicSky();
}
