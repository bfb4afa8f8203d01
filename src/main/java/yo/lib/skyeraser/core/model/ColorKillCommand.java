/*
 * A bitmap-based command whose undo returns OK, with all mask storage and result handling
 * inherited.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.UndoStatus;

public class ColorKillCommand extends BitmapBasedCommand {

	private Bitmap myMask;

	public ColorKillCommand(Bitmap mask, Command previous) {
		super(mask, previous);
	}

	@Override
	public UndoStatus undo() {
		return UndoStatus.OK;
	}
}
