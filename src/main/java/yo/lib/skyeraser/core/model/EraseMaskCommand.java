/*
 * A path command whose paint uses SRC, so the stroke replaces mask pixels with the paint's colour
 * and alpha instead of blending.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class EraseMaskCommand extends DrawPathCommand {

	public static final String LOG_TAG = "EraseMaskCommand";

	public EraseMaskCommand(Path path, Paint paint, int xOffset, int yOffset,
							Command previous) {

		super(path, paint, xOffset, yOffset, previous);

		getDrawPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
}
