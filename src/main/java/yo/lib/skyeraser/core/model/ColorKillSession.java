/*
 * Tracks one colour-kill session as two parallel command chains, one for masks and one for painted
 * paths, each starting from a blank base bitmap, plus a queue of commands in the order undo takes
 * them. Each erase or save adds one command to both chains but queues only the path one, so
 * undoing a path steps both chains back together. The result is the path chain's bitmap kept only
 * where the mask chain's bitmap has alpha. addMask must run first, since it builds both bases.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.LinkedList;

import yo.lib.skyeraser.core.UndoStatus;
import yo.lib.skyeraser.utils.Logger;

public class ColorKillSession {
	public static final String LOG_TAG = "ColorKillerHolder::ColorKillSession";

	private Command myLastMaskCommand = null;
	private Command myLastPathCommand = null;

	private Bitmap myCache;

	private LinkedList<Command> myCommandQueue = new LinkedList<Command>();

	private Canvas myCanvas;

	/**
	 * DST_IN scales the destination path pixels by the mask's alpha, so transparent mask areas
	 * clear the path.
	 */
	private final Paint myMaskOverPathPaint = new Paint();

	public ColorKillSession() {
		myMaskOverPathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		myCanvas = new Canvas();
	}

	public Bitmap getResult() {
		return drawPath();
	}

	public Bitmap drawPath() {
		Bitmap maskBmp = myLastMaskCommand.getResult();
		Bitmap pathBmp = myLastPathCommand.getResult();

		myCanvas.setBitmap(pathBmp);
		myCanvas.drawBitmap(maskBmp, 0, 0, myMaskOverPathPaint);
		maskBmp.recycle();

		return pathBmp;
	}

	public Bitmap drawMask() {
		return myLastMaskCommand.getResult();
	}


	public void recycle() {
		if (myCache != null) {
			myCache.recycle();
			myCache = null;
		}
		ColorKillerHolder.clearCommandStack(myLastMaskCommand);
		ColorKillerHolder.clearCommandStack(myLastPathCommand);
		myLastMaskCommand = null;
		myLastPathCommand = null;
		myCommandQueue.clear();
	}

	public void addMask(Bitmap mask) {
		int width = mask.getWidth();
		int height = mask.getHeight();

		// init stack
		if (myLastMaskCommand == null) {
			// Both bases share this blank bitmap; the mask base passes false so its callback does
			// not recycle its kept copy.
			Bitmap bmpInit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			myLastMaskCommand = new DrawBitmapCommand(bmpInit, null, false);
			myLastPathCommand = new DrawBitmapCommand(bmpInit, null);
		}

		myLastMaskCommand = new DrawBitmapCommand(mask, myLastMaskCommand);
		myCommandQueue.add(myLastMaskCommand);

		((DrawBitmapCommand)myLastMaskCommand).setUndoStatus(UndoStatus.OK);
	}

	public void erasePath(Path path, Paint paint, int xOffset, int yOffset) {
		if (isStackInited()) {
			myLastPathCommand = new DrawPathCommand(path, paint, xOffset, yOffset, myLastPathCommand);
			myCommandQueue.add(myLastPathCommand);
			
			// Not queued: undoing the queued path command also pops this one from the mask chain.
			myLastMaskCommand = new EraseMaskCommand(path, paint, xOffset, yOffset,	myLastMaskCommand);
		}
	}

	public void savePath(Path path, Paint paint, Paint maskPaint, int xOffset, int yOffset) {
		if (isStackInited()) {
			myLastPathCommand = new DrawPathCommand(path, paint, xOffset, yOffset, myLastPathCommand);
			myCommandQueue.add(myLastPathCommand);

			// Placeholder keeps the mask chain one-for-one with the path chain so undo can step
			// both.
			myLastMaskCommand = new StubCommand(myLastMaskCommand);
		}
	}

	private boolean isStackInited() {
		boolean result = false;
		if (myLastPathCommand == null) {
			Logger.v(LOG_TAG, "savePath: path stack is null");
		} else if (myLastMaskCommand == null) {
			Logger.v(LOG_TAG, "savePath: myLastMaskCommand null");

		} else {
			result = true;
		}

		return result;
	}

	public boolean isEmpty() {
		return isCommandStackEmpty(myLastMaskCommand) && isCommandStackEmpty(myLastPathCommand);
	}

	public static boolean isCommandStackEmpty(Command stackHead) {
		return stackHead == null || stackHead.getPrevious() == null;
	}

	public int getSize() {
		// Example: after one addMask the mask chain holds 2 commands and the path chain 1, giving
		// 2 + 1 - 2 = 1.
		return isEmpty() ? 0 :
				(myLastMaskCommand.getSize() + myLastPathCommand.getSize()) - 2; // minus initial commands
	}

	public Command undo() {
		Logger.v(LOG_TAG, "undo: queue=%d", myCommandQueue.size());
		Command cmd = myCommandQueue.pollLast();

		if (cmd == null) {
			cmd = null;
		} else {
			undo(cmd);
		}

		return cmd;
	}

	private UndoStatus undo(Command cmd) {
		UndoStatus status = UndoStatus.NOTHING;
		if (cmd != null && cmd.getPrevious() != null) {
			status = cmd.undo();

			// Path commands were added in pairs with a mask-chain entry, so both heads step back;
			// a mask command only moves the mask head.
			if (cmd == myLastPathCommand) {
				myLastPathCommand = cmd.getPrevious();
				myLastMaskCommand = myLastMaskCommand.getPrevious();
			} else if (cmd == myLastMaskCommand) {
				myLastMaskCommand = myLastMaskCommand.getPrevious();
			}
		}

		return status;
	}

	public UndoStatus undoMaskCommand() {
		// Only undoes when the latest queued action was an added mask; otherwise nothing changes.
		if (getLastCommand() != myLastMaskCommand) {
			return UndoStatus.NOTHING;
		}
		return undo(myCommandQueue.pollLast());
	}

	public Command getLastCommand() {
		return myCommandQueue.size() > 0
				? myCommandQueue.getLast() : null;
	}

	public int getPathSize() {
		// Counts the path chain including its base, or 0 when only the base or nothing exists.
		return myLastPathCommand == null || myLastPathCommand.getPrevious() == null
				? 0 : myLastPathCommand.getSize();
	}
}
