/*
 * Combines a committed chain of full-image bitmaps with an optional active colour-kill session and
 * serves the composited result, the path view and the mask view. Each ended session is flattened
 * into one DrawBitmapCommand on the committed chain; undo pops from the session first and then
 * from that chain. Path and mask bitmaps are cached, and edits, undo and session end drop the
 * caches. The editing calls and drawPath expect startColorKillSession to have run.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;

import yo.lib.skyeraser.core.UndoStatus;
import yo.lib.skyeraser.utils.Logger;

public class ColorKillerHolder {
	public static final String LOG_TAG = "ColorKillerHolder";

	private int myColorToKill;
	private boolean myIsVisible;
	private Point myColorPoint;

	private Command myLastCommand = null;

	private Bitmap myPathCache;
	private Bitmap myMaskCache;

	private ColorKillSession myColorKillSession;

	private RectF myClipRect = new RectF();

	private Canvas myCanvas = new Canvas();

	private Paint myPaint = new Paint();

	// Used while a path is in progress. Applied to the whole path
	private final Paint myPathInProgressPaint;

	public ColorKillerHolder() {
		myPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		myPathInProgressPaint = new Paint();
		myPathInProgressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void addMask(Bitmap mask) {
		if (myColorKillSession == null) {
			Logger.e(LOG_TAG, "addMask: session NOT started");
		}
		myColorKillSession.addMask(mask);

		// The committed chain gets a blank base sized like the first mask when init has not
		// provided one.
		if (myLastCommand == null) {
			Bitmap bmpInit = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
			myLastCommand = new DrawBitmapCommand(bmpInit, null);
		}
		invalidateCache();
	}

	private void invalidateCache() {
		if (myMaskCache != null) {
			myMaskCache.recycle();
			myMaskCache = null;
		}
		if (myPathCache != null) {
			myPathCache.recycle();
			myPathCache = null;
		}
	}

	public void init(Bitmap image) {
		// The given image becomes the mask cache, so a later invalidateCache will recycle it.
		myMaskCache = image;

		Bitmap bmpInit = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		myLastCommand = new DrawBitmapCommand(bmpInit, null);

		myCanvas = new Canvas();
		
		myPaint = new Paint();
		myPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
	}

	public void recycle() {
		invalidateCache();

		if (myColorKillSession != null) {
			myColorKillSession.recycle();
			myColorKillSession = null;
		}

		clearCommandStack(myLastCommand);
		myLastCommand = null;
	}

	public static void clearCommandStack(Command stackHead) {
		// Walks from the head back to the base, calling recycle on every command.
		while (stackHead != null) {
			stackHead.recycle();
			stackHead = stackHead.getPrevious();
		}
	}

	public void erasePath(Path path, Paint paint, int xOffset, int yOffset) {
		myColorKillSession.erasePath(path, paint, yOffset, xOffset);
		invalidateCache();
	}

	public void savePath(Path path, Paint paint, Paint maskPaint, int xOffset, int yOffset) {
		myColorKillSession.savePath(path, paint, maskPaint, yOffset, xOffset);
		invalidateCache();
	}

	public boolean isEmpty() {
		// Empty means the committed chain holds at most its base and the session is absent or
		// empty.
		return (myLastCommand == null || myLastCommand.getPrevious() == null)
				&& (myColorKillSession == null || myColorKillSession.isEmpty());
	}

	public void setColorToKill(int color) {
		myColorToKill = color;
	}

	public int getColorToKill() {
		return myColorToKill;
	}

	public Bitmap getResult() {
		Bitmap bmp = myLastCommand.getResult();

		// Draws the session's masked path straight onto the committed result bitmap returned by
		// the chain.
		myCanvas.setBitmap(bmp);
		if (isSessionStarted() && !myColorKillSession.isEmpty()) {
			myCanvas.drawBitmap(myColorKillSession.getResult(), 0, 0, null);
		}

		return bmp;
	}

	public int getSize() {

		int size = 0;
		if(!isEmpty()) {
			// Counts the committed chain including its base, plus the session's size, which
			// already excludes its two bases.
			size +=
					(ColorKillSession.isCommandStackEmpty(myLastCommand) ? 0 : myLastCommand.getSize())
							+ (myColorKillSession == null ? 0 : myColorKillSession.getSize());
		}
		return size;
	}

	public UndoStatus undoMaskCommand() {
		return myColorKillSession.undoMaskCommand();
	}

	public Command getLastCommand() {
		Command command;
		if (myColorKillSession == null || myColorKillSession.getLastCommand() == null) {
			command = myLastCommand;
		} else {
			command = myColorKillSession.getLastCommand();
		}

		return command;
	}

	public Command undo() {
		Command cmd = null;
		if (myColorKillSession != null) {
			cmd = myColorKillSession.undo();
		}

		// When the session had nothing to undo, the committed head steps back, but never past its
		// base.
		if (cmd == null && myLastCommand != null && myLastCommand.getPrevious() != null) {
			cmd = myLastCommand;
			cmd.undo();

			myLastCommand = myLastCommand.getPrevious();
		}

		if (cmd != null) {
			invalidateCache();
		}

		return cmd;
	}

	public Bitmap drawPath() {
		Bitmap cache = myPathCache;

		if(cache == null) {
			// Expects a started session; the committed result goes over the session's masked path,
			// so committed content stays on top.
			Bitmap pathBmp = myLastCommand.getResult();

			if(myColorKillSession.isEmpty()) {
				cache = pathBmp;
			} else {
				Bitmap sessionResult = myColorKillSession.drawPath();

				// Draw path onto session result
				myCanvas.setBitmap(sessionResult);
				myCanvas.drawBitmap(pathBmp, 0, 0, null);

				cache = sessionResult;
			}

			// Kept until invalidateCache recycles it.
			myPathCache = cache;
		}

		return cache;
	}

	public void drawPathInProgress(Canvas canvas, Path path, Paint paint) {
		path.computeBounds(myClipRect, true);

		Bitmap bmp = drawPath();

		if(bmp != null) {
			canvas.drawBitmap(bmp, 0, 0, null);
		}


		canvas.save();

		// Clip margin is stroke width plus one pixel: a stroke of width 4 with bounds
		// (10,10,50,50) gives the clip (5,5,55,55).
		final float offset = paint.getStrokeWidth() + 1;

		myClipRect.union(
				myClipRect.left - offset, myClipRect.top - offset,
				myClipRect.right + offset, myClipRect.bottom + offset);
		// REPLACE discards the canvas's existing clip so only the grown path bounds are redrawn.
		canvas.clipRect(myClipRect, Region.Op.REPLACE);
		canvas.drawPath(path, paint);

		// Fills the mask cache from the session when the cache is empty.
		if(!(myMaskCache != null || myColorKillSession == null)) {
			myMaskCache = myColorKillSession.drawMask();
		}

		if(myMaskCache != null) {
			// Inside the clip, DST_IN keeps what was drawn only where the mask has alpha, so the
			// stroke shows only over masked areas.
			canvas.drawBitmap(myMaskCache, 0, 0, myPathInProgressPaint);
		}

		canvas.restore();
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public void setVisible(boolean visible) {
		myIsVisible = visible;
	}

	public void setColorPoint(Point colorPoint) {
		myColorPoint = colorPoint;
	}

	public Point getColorPoint() {
		return myColorPoint;
	}

	public void startColorKillSession() {
		Logger.v(LOG_TAG, "startColorKillSession");

		myColorKillSession = new ColorKillSession();
	}

	public void endColorKillSession() {
		Logger.v(LOG_TAG, "endColorKillSession");

		// The session object stays set after saving, so isSessionStarted still returns true.
		saveCurrentSession();
		invalidateCache();
	}

	public ColorKillSession getMyColorKillSession() {
		return myColorKillSession;
	}

	private void saveCurrentSession() {
		Logger.v(LOG_TAG, "saveCurrentSession");

		if (myColorKillSession != null && !myColorKillSession.isEmpty()) {
			Bitmap bmp = myColorKillSession.getResult();
			if (bmp != null) {
				// The flattened session becomes one committed command whose compression draws it
				// over the previous committed result.
				myLastCommand = new DrawBitmapCommand(bmp, myLastCommand);
			}
			myColorKillSession.recycle();
		}
	}

	public Bitmap drawMask() {
		Bitmap cache = myMaskCache;
		// Without a session and a cache this returns null.
		if(cache == null && myColorKillSession != null) {
			myMaskCache = myColorKillSession.drawMask();
			cache = myMaskCache;
		}

		return cache;
	}

	public boolean isSessionEmpty() {
		return myColorKillSession == null || myColorKillSession.isEmpty();
	}

	public boolean isSessionStarted() {
		return myColorKillSession != null;
	}
}
