/*
 * Writes a bitmap to temporary storage through PhotoIO on a loader background thread and reports
 * success as a Boolean. It also carries the photo tag and horizon level back to whoever receives
 * the result.
 */
package yo.lib.skyeraser.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

import yo.lib.skyeraser.core.PhotoIO;

public class SaveBitmapLoader extends android.support.v4.content.AsyncTaskLoader<Boolean> {

	private final PhotoIO photoIO;
	private final String photoTag;
	private final int horizonLevel;
	private final Bitmap bitmap;
	private boolean bitmapSaved;

	public SaveBitmapLoader(Context context, PhotoIO photoIO, String photoTag,
			int horizonLevel, Bitmap bitmap) {
		super(context);
		this.photoIO = photoIO;
		this.photoTag = photoTag;
		this.horizonLevel = horizonLevel;
		this.bitmap = bitmap;
	}

	@Override
	public void deliverResult(Boolean data) {
		// The last result is cached so a restarted loader can hand it back without saving again.
		bitmapSaved = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// A content change always forces a new save; otherwise a previous success is redelivered,
		// and a first start or a previous failure saves again.
		if (takeContentChanged())
			forceLoad();
		else if (bitmapSaved)
			deliverResult(true);
		else
			forceLoad();
	}

	@TargetApi(12)
	@Override
	public Boolean loadInBackground() {
		// Marks the caller's bitmap as having alpha before it is saved; this API needs level 12,
		// hence the annotation.
		bitmap.setHasAlpha(true);
		try {
			photoIO.savePhotoToTmpStorage(bitmap, photoTag);
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException becomes a false result instead of propagating.
			return false;
		}
		return true;
	}

	public String getPhotoTag() {
		return photoTag;
	}

	public int getHorizonLevel() {
		return horizonLevel;
	}

}
