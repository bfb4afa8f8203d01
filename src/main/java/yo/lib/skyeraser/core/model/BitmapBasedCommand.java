/*
 * Stores a command's bitmap as a PNG of that bitmap drawn over the previous command's result,
 * compressed in the background and rebuilt on demand. Until compression finishes, getResult uses a
 * kept copy of the mask instead.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.util.Log;

import yo.lib.skyeraser.core.UndoStatus;

public abstract class BitmapBasedCommand extends Command {

	private Bitmap myMask;

	public BitmapBasedCommand(final Bitmap mask, final Command previous) {
		this(mask, previous, true);

	}

	public BitmapBasedCommand(final Bitmap mask, final Command previous, final boolean recycleBitmap) {
		super(previous);

		// Copy kept only as a fallback for getResult until the compressed bytes exist; the
		// compression callback then drops it.
		myMask = Bitmap.createBitmap(mask);
		if (mask.getConfig() == Bitmap.Config.ARGB_8888) {
			this.compress(mask, new Callback() {

				@Override
				public void onCompressionDone() {
					if (recycleBitmap) {
						myMask.recycle();
					}
					myMask = null;
				}
			});
		} else {
			throw new IllegalArgumentException("Mask should have ARGB_8888 config!");
		}

	}

	@Override
	public UndoStatus undo() {
		return UndoStatus.OK;
	}

	@Override
	public Bitmap getResult() {
		Bitmap copy = unCompress();
		if (copy == null) {
			Log.d("BMP", "Not finished yet");
			if (getPrevious() == null) {
				copy = myMask.copy(myMask.getConfig(), true);
			} else {
				copy = drawBitmap(myMask, getPrevious().getResult());
			}
		}
		return copy;
	}
}
