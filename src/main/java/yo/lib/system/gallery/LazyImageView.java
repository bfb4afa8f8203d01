package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.D;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.cv.ImageProcessing;
import yo.lib.skyeraser.utils.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

/**
 * A gallery cell's picture. It shows the temp image at once and the landscape's thumbnail when it is ready: the
 * photo with the masked sky cut out, fitted in a dim x dim square. A thumbnail is made off the UI thread, kept in
 * the shared cache by landscape path and saved as "&lt;landscape name&gt;.thumbnail" in the thumbnail folder, where
 * the next run reads it (saving a landscape deletes its file there).
 */
public class LazyImageView extends ImageView {
	private LruCache<String, Bitmap> myCache;
	private Activity myActivity;
	private String myLandscapeThumbDir;
	/**
	 * The landscape this view waits for; a recycled cell gets another one, and a late thumbnail of the
	 * former is not shown.
	 */
	private String myPath;

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCache(LruCache<String, Bitmap> cache) {
		myCache = cache;
	}

	/**
	 * The activity whose UI thread shows the thumbnails.
	 */
	public void setActivity(Activity activity) {
		myActivity = activity;
	}

	public void setLandscapeThumbDir(String dir) {
		myLandscapeThumbDir = dir;
	}

	public void setTempImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * A .yla archive: its "photo.jpg" and "mask.png" entries. The landscape name is the file name.
	 */
	public void lazyImageLoad(final String ylaPath, int dim) {
		String name = new File(ylaPath).getName();
		name = name.substring(0, name.length() - LandscapeGallery.FILE_EXTENSION.length());
		load(ylaPath, name, dim, new PhotoReader() {
			@Override
			public byte[][] read() throws IOException {
				ZipFile zip = new ZipFile(ylaPath);
				try {
					return new byte[][] {readEntry(zip, LandscapeInfo.PHOTO_FILE_NAME), readEntry(zip, LandscapeInfo.MASK_FILE_NAME)};
				} finally {
					zip.close();
				}
			}
		});
	}

	/**
	 * A landscape folder: the photo and mask files. The landscape name is the folder name.
	 */
	public void lazyImageLoad(final String photoUrl, final String maskUrl, int dim) {
		String name = new File(photoUrl).getParentFile().getName();
		load(photoUrl, name, dim, new PhotoReader() {
			@Override
			public byte[][] read() throws IOException {
				byte[] mask = maskUrl == null ? null : FileUtils.readAsByteArray(maskUrl);
				return new byte[][] {FileUtils.readAsByteArray(photoUrl), mask};
			}
		});
	}

	private void load(final String path, final String name, final int dim, final PhotoReader reader) {
		myPath = path;
		Bitmap cached = myCache.get(path);
		if (cached != null) {
			setImageBitmap(cached);
			return;
		}

		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumbnail = requestThumbnail(name, dim, reader);
				if (thumbnail == null) {
					return;
				}
				myCache.put(path, thumbnail);
				myActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (path.equals(myPath)) {
							setImageBitmap(thumbnail);
						}
					}
				});
			}
		});
	}

	/**
	 * Background thread. The saved thumbnail, or a new one made from the photo and saved; null when the photo
	 * can't be read.
	 */
	private Bitmap requestThumbnail(String name, int dim, PhotoReader reader) {
		File file = new File(myLandscapeThumbDir, name + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
		PhotoData photoData = new PhotoData();
		try {
			if (file.exists()) {
				Bitmap saved = decode(FileUtils.readAsByteArray(file.getPath()), dim);
				if (saved != null) {
					return saved;
				}
			}
			byte[][] blobs = reader.read();
			photoData.photo = decode(blobs[0], dim);
			photoData.mask = decode(blobs[1], dim);
		} catch (IOException e) {
			D.severe(e);
		}
		if (photoData.photo == null) {
			return null;
		}

		Bitmap thumbnail = ImageProcessing.createThumbnail(photoData, dim);
		photoData.recycle();

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			D.severe(e);
		} finally {
			IoUtils.closeSilently(out);
		}
		return thumbnail;
	}

	/**
	 * Decoded at the power of two that keeps the longer side at dim or more, so a big photo is never held whole.
	 */
	private static Bitmap decode(byte[] blob, int dim) {
		if (blob == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / dim);
		return BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
	}

	private static byte[] readEntry(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) {
			return null;
		}
		return FileUtils.readAsByteArray(zip.getInputStream(entry));
	}

	/**
	 * The photo's and the mask's bytes; the mask may be null.
	 */
	private interface PhotoReader {
		byte[][] read() throws IOException;
	}
}
