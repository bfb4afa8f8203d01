package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.UndoStatus;

/**
 * Undo of an auto cutout is not done silently: undo() only reports a warning, and forceUndo()
 * reports OK once the caller has confirmed.
 */
public class AutoCutoutCommand extends BitmapBasedCommand {

	/**
	 * Compresses mask
	 * @param mask ARGB_8888 mask
	 * @param previous Command before mask
	 */
	public AutoCutoutCommand(Bitmap mask, Command previous) {
		super(mask, previous);
	}

	@Override
	public UndoStatus undo() {
		return UndoStatus.WARNING_UNDO_AUTO;
	}

	public UndoStatus forceUndo() {
		return UndoStatus.OK;
	}
}
