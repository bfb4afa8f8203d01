/*
 * Base of a linked undo chain: each command points to the previous one and produces its bitmap
 * from that chain. Subclasses may compress a bitmap to PNG bytes on one shared background thread,
 * read back via unCompress, with a callback posted to the main thread when done.
 */
package yo.lib.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import yo.lib.skyeraser.core.UndoStatus;

public abstract class Command {
	/**
	 * Single thread, so compressions run one at a time in submission order.
	 */
	private static final Executor ourCommandExecutor = Executors.newSingleThreadExecutor();
	private byte[] myCompressedBitmap = null;
	private int myStackSize = 0;
	/**
	 * Guards the hand-off of the compressed bytes from the worker thread to readers.
	 */
	private final Object myCompressLock = new Object();

	private Command myPrevCmd;
	public Command(Command previous) {
		myPrevCmd = previous;
	}

	@Override
	public String toString() {
		final String prev = myPrevCmd != null ? myPrevCmd.getClass().getSimpleName() : null;
		return "Command{ this=" + getClass().getSimpleName() + " myPrevCmd=" + prev + "}";
	}

	public abstract UndoStatus undo();

	public abstract Bitmap getResult();

	public void setPrevious(Command previous) {
		myPrevCmd = previous;
	}

	public Command getPrevious() {
		return myPrevCmd;
	}

	public void recycle() {

	}

	/**
	 * Counts commands from this one back to the base, computed once and then cached; a chain of
	 * three returns 3.
	 */
	public int getSize() {
		int size = 0;

		if (myPrevCmd == null) {
			size = 1;
		} else {
			if(myStackSize == 0) {
			myStackSize = 1 + myPrevCmd.getSize();
			}
			size = myStackSize;
		}

		return size;
	}

	protected void compress(Bitmap bitmap, Callback callback) {
		Bitmap bmpForCompress = null;

		// Compress the bitmap drawn over the previous command's result
		if(myPrevCmd != null) {
			// The previous result is drawn over in place, so the stored PNG holds the full
			// composite, not just this bitmap.
			bmpForCompress = this.drawBitmap(bitmap, myPrevCmd.getResult());
		} else {
			bmpForCompress = bitmap;
		}

		ourCommandExecutor.execute(new Compressor(bmpForCompress, callback));
	}

	protected Bitmap unCompress() {
		Bitmap copy;
		byte[] arr;

		synchronized (myCompressLock) {
			arr = myCompressedBitmap;
		}

		// Null means compression is still running; callers fall back to an uncompressed path.
		if (arr == null) {
			copy = null;
		} else {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Each call decodes a new mutable bitmap, so callers can draw onto it.
			opt.inMutable = true;
			copy = BitmapFactory.decodeByteArray(arr, 0, arr.length, opt);
		}

		return copy;
	}

	protected Bitmap drawBitmap(Bitmap source, Bitmap destination) {
		// Destination must be mutable; it is changed in place and returned.
		Canvas canvas = new Canvas(destination);
		canvas.drawBitmap(source, 0, 0, null);
		return destination;
	}

	private class Compressor implements Runnable {
		private final Bitmap myBmp;
		private final Callback myCallback;

		Compressor(Bitmap bitmap, Callback callback) {
			myBmp = bitmap;
			myCallback = callback;
		}

		@Override
		public void run() {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			myBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] arr = stream.toByteArray();
			synchronized (myCompressLock) {
				myCompressedBitmap = arr;
			}
			// Callback runs on the main thread, after the bytes are visible to unCompress.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					myCallback.onCompressionDone();
				}
			});
		}
	}

	protected interface Callback {
		void onCompressionDone();
	}
}
