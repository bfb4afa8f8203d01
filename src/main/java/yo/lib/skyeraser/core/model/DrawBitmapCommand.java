/*
 * Bitmap command whose undo reports a settable status, NOTHING unless setUndoStatus changes it, as
 * ColorKillSession does with OK for added masks.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.lib.skyeraser.core.UndoStatus;

public class DrawBitmapCommand extends BitmapBasedCommand {
	private UndoStatus myUndoStatus = UndoStatus.NOTHING;

	public DrawBitmapCommand(Bitmap mask, Command previous) {
		super(mask, previous);
	}

	public DrawBitmapCommand(Bitmap mask, Command previous,
			boolean recycleBitmap) {
		super(mask, previous, recycleBitmap);
	}

	@Override
	public UndoStatus undo() {
		return myUndoStatus;
	}

	public void setUndoStatus(UndoStatus status) {
		myUndoStatus = status;
	}
}
