/*
 * Replays a stored path with its paint over the previous command's result each time the result is
 * requested.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import yo.lib.skyeraser.core.UndoStatus;

public class DrawPathCommand extends Command {

	private final Path myDrawPath;
	private final Paint myDrawPaint;

	private final Canvas myCanvas = new Canvas();

	/**
	 * Store drawn path
	 */
	public DrawPathCommand(Path path, Paint paint, int xOffset, int yOffset, Command previous) {
		super(previous);

		// Copies so later changes to the caller's path or paint do not alter history.
		myDrawPath = new Path(path);
		myDrawPaint = new Paint(paint);

		// Moves into bitmap coordinates: a point at (110, 60) with offsets 100 and 50 ends at (10,
		// 10).
		myDrawPath.offset(-xOffset, -yOffset);
	}

	@Override
	public UndoStatus undo() {
		return UndoStatus.OK;
	}

	/**
	 * Draw this path over previous command
	 */
	@Override
	public Bitmap getResult() {
		Bitmap result;
		if (getPrevious() == null) {
			Log.wtf(DrawPathCommand.class.getCanonicalName(), "It doesn't have previous command!");
			result = null;
		} else {
			result = getPrevious().getResult();
			myCanvas.setBitmap(result);
			myCanvas.drawPath(myDrawPath, myDrawPaint);
		}

		return result;
	}

	public Path getPath() {
		return myDrawPath;
	}

	public Paint getDrawPaint() {
		return myDrawPaint;
	}
}
