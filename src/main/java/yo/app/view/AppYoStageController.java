package yo.app.view;

import android.content.Context;

import yo.host.view.YoStageController;
import yo.lib.stage.YoStage;

/**
 * The main screen's stage controller: the host's, made by the main screen for its yostage.
 */
public class AppYoStageController extends YoStageController {

	public AppYoStageController(YoStage yostage, Context context) {
		super(yostage, context);
	}
}
