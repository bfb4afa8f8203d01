package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

/**
 * Loads the landscape that a landscape string names (a built-in id or a landscape file) for a
 * stage. A subclass makes the landscape in doInit and adds its preload; when the task ends,
 * landscape holds it ready to select, or null when there is none to show. A cancelled task
 * disposes the landscape it made, since nobody will show it.
 */
public class LandscapeLoadTask extends CompositeTask {
	public Landscape landscape;
	public final String landscapeString;
	protected YoStage myYoStage;

	public LandscapeLoadTask(YoStage yoStage, String landscapeString) {
		myYoStage = yoStage;
		this.landscapeString = landscapeString;
		myName = "LandscapeLoadTask, landscapeString=" + landscapeString;
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (isCancelled() && landscape != null) {
			landscape.dispose();
			landscape = null;
		}
	}
}
