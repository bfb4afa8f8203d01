package yo.host;

import rs.lib.DeviceProfile;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * Loads the UI atlas (the assets' "ui" atlas in the folder of DeviceProfile.uiDpiId; it holds the controls' images
 * and the area where the font's glyphs are drawn). The atlas is the task's until release() hands it on; disposing
 * the task before that disposes the atlas.
 */
public class UiPreloadTask extends CompositeTask {
	private static final String ATLAS_NAME = "ui";
	private TextureAtlasLoadTask myAtlasTask;

	public UiPreloadTask(PixiRenderer renderer) {
		setName("UiPreloadTask");
		myAtlasTask = new TextureAtlasLoadTask(renderer, ATLAS_NAME);
		myAtlasTask.dpiId = DeviceProfile.uiDpiId;
		myAtlasTask.filtering = 1;
		add(myAtlasTask, true);
	}

	public TextureAtlas getAtlas() {
		return myAtlasTask == null ? null : myAtlasTask.getAtlas();
	}

	/**
	 * The atlas now belongs to whoever took it; the task lets go of it.
	 */
	public void release() {
		myAtlasTask = null;
		dispose();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		if (!isCancelled() && myAtlasTask.getError() != null) myError = myAtlasTask.getError();
	}

	@Override
	protected void doDispose() {
		TextureAtlas atlas = getAtlas();
		if (atlas != null) atlas.dispose();
		myAtlasTask = null;
		super.doDispose();
	}
}
