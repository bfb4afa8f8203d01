/*
 * Loads a landscape photo and its optional mask into a texture, either from a zip archive or from
 * separate image files. doStart decodes the bitmaps into fields and finishes the task, and
 * doFinish then turns them into the texture's bitmap. When a mask exists, its opaque areas are cut
 * out of the photo, the cut edges are softened and free memory is checked before the bitmap is
 * handed over. The public scale field tells callers how much the photo was shrunk while decoding.
 */
package yo.lib.stage.landscape.picture;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.FileUtil;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapeInfo;

public class PictureLandscapeTextureLoadTask extends BaseTextureLoadTask {
	/**
	 * Downscale and upscale factor used by applyBlur; a larger value gives a coarser blur.
	 */
	private static final int DUMMY_BLUR_FACTOR = 2;

	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;

	public float scale = 1f;
	/**
	 * Set by readPhoto and reused for the mask, so the mask is decoded at the same reduction as
	 * the photo.
	 */
	private int mySampleSize;
	private final LandscapeInfo myLandscapeInfo;

	public static class Builder extends BaseTextureLoadTask.Builder {

		private final BaseTexture myTexture;
		private LandscapeInfo myLandscapeInfo;

		public Builder(BaseTexture result, LandscapeInfo landscapeInfo) {
			myTexture = result;
			myLandscapeInfo = landscapeInfo;
		}

		@Override
		public BaseTextureLoadTask create() {
			return new PictureLandscapeTextureLoadTask(myTexture, myLandscapeInfo);
		}
	}

	protected PictureLandscapeTextureLoadTask(BaseTexture baseTexture, LandscapeInfo landscapeInfo) {
		super(baseTexture);
		myLandscapeInfo = landscapeInfo;
	}

	@Override
	protected void doStart() {

		String maskUrl;

		// A directory URL ending in ".yla" is read as a zip archive whose entries are matched by
		// exact name; other entries are skipped.
		if (myLandscapeInfo.getDirUrl().endsWith(".yla")) {

			ZipInputStream is = null;

			try {
				is = new ZipInputStream(new FileInputStream(myLandscapeInfo.getDirUrl()));

				ZipEntry zipEntry;
				String f;
				while ((zipEntry = is.getNextEntry()) != null) {
					f = zipEntry.getName();
					switch (f) {
						case "photo.jpg":
							myPictureBitmap = readPhoto(is);
							break;
						case "mask.png":
							BitmapFactory.Options opts = new BitmapFactory.Options();

							// Takes the value that readPhoto set when it read photo.jpg, so
							// photo.jpg must come before mask.png in the archive for the two sizes
							// to match.
							opts.inSampleSize = mySampleSize;
							myMaskBitmap = BitmapFactory.decodeStream(is, null, opts);
							break;
					}
					is.closeEntry();
				}
				if (myPictureBitmap == null) {
					errorFinish(new Exception("picture bitmap not found"));
				}
			}
			catch (IOException e) {
				errorFinish(e);
			}
			finally {
				FileUtil.closeSilently(is);
			}

			finish();
			return;
		}


		// Plain files are decoded at full size with no sampling, so scale stays 1 on this path.
		String photoUrl = myLandscapeInfo.getPhotoUrl();
		maskUrl = myLandscapeInfo.getMaskUrl();

		if (photoUrl != null) {
			myPictureBitmap = BitmapFactory.decodeFile(photoUrl);
		}

		if (myPictureBitmap == null) {
			errorFinish(new Exception("picture bitmap not found"));
		}

		if (maskUrl != null) {
			myMaskBitmap = BitmapFactory.decodeFile(maskUrl);
		}

		finish();

	}

	@Override
	@TargetApi(12)
	public void doFinish(TaskEvent e) {
		super.doFinish(e);

		if (!isCancelled() && myError == null) {

			// setHasAlpha needs API level 12.
			if (Build.VERSION.SDK_INT < 12) {
				throw new RuntimeException("Transparent bitmap loading is not supported on Android 3.1 and less");
			}

			Bitmap bitmap = myPictureBitmap;

			boolean transparent = myMaskBitmap != null;

			if (transparent) {

				// A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable
				// bitmap and the cut-out needs an alpha channel.
				bitmap = myPictureBitmap.copy(Bitmap.Config.ARGB_8888, true);
				myPictureBitmap.recycle();

				bitmap.setHasAlpha(true);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);

				Paint paint = new Paint();
				// DST_OUT erases the photo wherever the mask is opaque; the Rect stretches the
				// mask over the whole photo.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

				canvas.drawBitmap(myMaskBitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
				applyBlur(bitmap, DUMMY_BLUR_FACTOR);

				myMaskBitmap.recycle();
				myMaskBitmap = null;


				// Integer math truncates: for 2048x1536, 2048*1536*4 = 12582912 bytes, which gives
				// exactly 12.
				double requiredMb = bitmap.getWidth() * bitmap.getHeight() * 4 / 1048576L;

				double availableMb = RsAndroidUtil.getAvailableMemoryMb();
				D.p("availableMemoryMb=" + availableMb + ", pixelBufferMb=" + requiredMb + "\nbitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight()
						+ ", requiredMb=" + requiredMb + "\navailableMb=" + availableMb);
				// The extra 1 MB is a margin; when the check fails the bitmap is recycled and a
				// RuntimeException is thrown instead of a normal error finish.
				if ((1 + requiredMb) > availableMb) {
					bitmap.recycle();
					myError = new Exception("Not enough memory" + "\navailableMb="
							+ availableMb + ", maxMb=" + RsAndroidUtil.getMaxMemoryMb() + ", requiredMb=" + requiredMb + "\nbitmap size: " + bitmap.getWidth() + "x" + bitmap
							.getHeight()
							+ ", display.width=" + DeviceProfile.getDisplayWidth() + ", display.height=" + DeviceProfile.getDisplayHeight());

					throw new RuntimeException(myError);
				}

			}


			// The bitmap is recycled straight after selectBitmap, so the texture must be done
			// reading it by the time the call returns.
			myBaseTexture.selectBitmap(bitmap);
			bitmap.recycle();

		}
	}

	/**
	 * Blurs by shrinking and enlarging again with smoothing. With an odd size the blurred copy is
	 * one pixel short, e.g. width 1001 / 2 = 500, then * 2 = 1000, so it does not cover the last
	 * column or row.
	 */
	private void applyBlur(Bitmap bitmap, int dummyBlurFactor) {
		// create a copy of the original for later use
		Bitmap originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		// scale down the bitmap, smooth scaling is important here
		Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / dummyBlurFactor, bitmap.getHeight() / dummyBlurFactor, true);
		// scale back up to original size
		Bitmap blurredBitmap = Bitmap.createScaledBitmap(smallBitmap, smallBitmap.getWidth() * dummyBlurFactor, smallBitmap.getHeight() * dummyBlurFactor, true);
		smallBitmap.recycle();

		Canvas canvas = new Canvas();
		Paint paint = new Paint();

		// draw blurred version over original image
		canvas.setBitmap(bitmap);
		canvas.drawBitmap(blurredBitmap, 0, 0, paint);
		blurredBitmap.recycle();

		// draw the original bitmap, only where there is alpha in the mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(originalBitmap, 0, 0, paint);
		originalBitmap.recycle();

	}

	private Bitmap readPhoto(InputStream is) throws IOException {
		Bitmap photo;

		//First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// ZipInputStream does not support mark, so it is wrapped to make the reset after the
		// bounds pass possible.
		if (!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// The bounds pass must read no more than 1 MB of the header, or reset can fail.
		is.mark(1024 * 1024);
		BitmapFactory.decodeStream(is, null, options);

		int dWidth = DeviceProfile.getDisplayWidth();
		int dHeight = DeviceProfile.getDisplayHeight();
		int width = options.outWidth;
		int height = options.outHeight;


		// Calculate inSampleSize
		final BitmapFactory.Options photoOptions = new BitmapFactory.Options();
		// Sample size comes from the width ratio to the display's longer side. For a 4000-wide
		// photo on a 1920x1080 display, 4000/1920 = 2.08 rounds to 2, which then goes to
		// toNearestPower2.
		photoOptions.inSampleSize = RsUtil.toNearestPower2(Math.round((float)width / (float)Math.max(dWidth, dHeight)));
		mySampleSize = photoOptions.inSampleSize;

		// Decode bitmap with inSampleSize set
		D.p("NEW PHOTO OPTIONS, Display: " + dWidth + " : " + dHeight + " Image: " + width + " : " + height + " sSize: " + photoOptions.inSampleSize);

		is.reset();
		photo = BitmapFactory.decodeStream(is, null, photoOptions);
		if (photo == null) throw new IOException("Can't load photo");

		Matrix matrix = new Matrix();

		// "RECREATE" THE NEW BITMAP
		final Bitmap resized = Bitmap.createBitmap(
				photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);

		D.p("NEW PHOTO, Dimensions " + resized.getWidth() + " : " + resized.getHeight());
		// Relation of decoded width to original width, e.g. 2000 / 4000 = 0.5.
		scale = (float)resized.getWidth() / (float)width;

		return resized;
	}

	/**
	 * Reads the MediaStore orientation column for the given image; returns 0 when the uri is null,
	 * the query gives no cursor or the cursor has no row.
	 */
	public int getOrientation(Uri selectedImage) {
		int orientation = 0;
		if (selectedImage != null) {
			final String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
			Cursor cursor = RsSystemContext.geti().getContext().getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// The cursor is closed whether or not it has a row.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					orientation = cursor.getInt(columnIndex);
				}
				cursor.close();
			}
		}
		return orientation;
	}

}
