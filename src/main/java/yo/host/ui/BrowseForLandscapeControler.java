/*
 * Lets the user pick a landscape source, then turns the pick into a landscape id handed to a
 * registered OnSelect callback. start() launches a chooser over the image picker, and adds the
 * LandscapeGallery activity when PhotoIO reports saved landscape files. The host activity must
 * route the result for galleryRequestCode back into onPictureSelected. Paths ending in .ywlj or
 * .yla are passed on unchanged as ids. Any other image is decoded at roughly display size, written
 * as a JPEG into an external cache folder, and reported as "picture." plus the new file name.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.D;
import rs.lib.DeviceProfile;

import yo.lib.YoLibrary;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.system.gallery.LandscapeGallery;

public class BrowseForLandscapeControler {
	private Activity myActivity;
	
	/**
	 * Request code used for the chooser; the host matches it in onActivityResult, so it must equal
	 * the value the host dispatches on. It stays 0 unless set.
	 */
	public int galleryRequestCode = 0;
	/**
	 * Receives the chosen id; while null, selections are dropped without effect.
	 */
	private OnSelect myOnSelect;

	public BrowseForLandscapeControler(Activity activity) {
		myActivity = activity;
	}
	
	public void dispose() {
		
	}

	public void start() {
		open();
	}
	
	private void open() {
		// pick an image from external storage
		Intent imageFileIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		List<Intent> extraIntents = new ArrayList<Intent>();
		PhotoIO photoIO = new PhotoIO(myActivity);
		if (photoIO.hasLandscapeFiles()) {
			Intent ywlIntent = new Intent(myActivity, LandscapeGallery.class);
			extraIntents.add(ywlIntent);
		}

		// present available photo apps
		Intent chooserIntent = Intent.createChooser(imageFileIntent, "Select Source");
		// EXTRA_INITIAL_INTENTS takes a Parcelable array, so the list is copied into one of the
		// same size; with no saved landscape files it is empty and the chooser shows only picker
		// apps.
		Parcelable[] list = new Parcelable[extraIntents.size()];
		list = extraIntents.toArray(list);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list);

		myActivity.startActivityForResult(chooserIntent, galleryRequestCode);
	}
	
	/**
	 * Returns quietly on a missing result Intent or one without a data Uri, as a cancelled pick
	 * yields; resultCode is only logged, so callers must filter non-OK results themselves.
	 */
	public void onPictureSelected(int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Uri photoUri = data.getData();
		D.p("AppController.onPictureSelected(), resultCode=" + resultCode);
		if (photoUri == null) {
			return;
		}

		// Check if the photo selected is a saved YoWindow landscape
		String path = photoUri.getPath();

		// Saved landscape files are recognised purely by path suffix; everything else is treated
		// as a photo to import.
		if (path.endsWith(".ywlj") || path.endsWith(".yla")) {
			openYwlLandscape(photoUri);
		} else {
			importPicture(photoUri);
		}
	}
	
	private void openYwlLandscape(Uri photoUri) {
		String path = photoUri.getPath();
		selectLandscape(path);
	}

	/**
	 * Two-pass decode: the first pass reads only the image bounds, then the same stream is rewound
	 * and decoded downsampled, so a large photo is never held at full size.
	 */
	private void importPicture(Uri uri) {
		InputStream in = null;
		try {
			in = myActivity.getContentResolver().openInputStream(uri);
		}
		catch (FileNotFoundException e) {
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
			D.severe(e);
			return;
		}

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The second pass needs reset(), so a stream without mark support is wrapped in a buffered
		// one that has it.
		if (!in.markSupported()) {
			in = new BufferedInputStream(in);
		}

		// The mark limit bounds how many bytes the bounds-only pass may consume while reset() can
		// still rewind.
		in.mark(1048576);
		BitmapFactory.decodeStream(in, null, o);

		int srcWidth = o.outWidth;
		int srcHeight = o.outHeight;
		int dstWidth = DeviceProfile.getDisplayWidth();
		int dstHeight = DeviceProfile.getDisplayHeight();

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// Integer ratio of source to display size on the larger axis. Example: a 4000x3000 photo
		// on a 1080x1920 display gives max(3, 1) = 3, which BitmapFactory rounds down to a power
		// of two, 2; a photo smaller than the display gives 0, which BitmapFactory treats as 1.
		o2.inSampleSize = Math.max(srcWidth / dstWidth, srcHeight / dstHeight);
		try {
			in.reset();
		} catch (IOException e) {
			D.severe(e);
		}

		Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
		try {
			in.close();
		} catch (IOException e) {
			D.severe(e);
		}
		if (bitmap == null) {
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo", Toast.LENGTH_SHORT).show();
			return;
		}

		// Imported photos go to a fixed folder under external storage; mkdirs creates missing
		// parents and does nothing if the folder already exists.
		File cacheDir = new File(Environment.getExternalStorageDirectory() + "/" + YoLibrary.landscapePictureCacheExternalStoragePath + "/");
		cacheDir.mkdirs();

		// A random UUID name keeps each import from overwriting an earlier one, and the same name
		// forms the reported id.
		String fileName = UUID.randomUUID().toString() + ".jpg";

		File cacheFile = new File(cacheDir, fileName);
		String path = cacheFile.getAbsolutePath();
		try {
			exportBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, path);
		}
		catch (IOException e) {
			Toast.makeText(myActivity.getBaseContext(), "Can't import photo", Toast.LENGTH_SHORT).show();
			bitmap.recycle();
			return;
		}
		// The bitmap has already been compressed to disk, so its pixel memory is released here.
		bitmap.recycle();
		
		// The id is the bare file name with a "picture." prefix, not the full path, e.g.
		// "picture." followed by the UUID and ".jpg".
		selectLandscape("picture." + fileName);
	}
	
	private void selectLandscape(String id) {
		if (myOnSelect != null) {
			myOnSelect.run(id);
		}
	}
	
	/**
	 * Compresses the bitmap to the given path at the given format and quality, replacing any
	 * existing file there; an IOException from opening or writing reaches the caller.
	 */
	protected void exportBitmap(Bitmap stitchedBitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream fos;
		fos = new FileOutputStream(path);
		try {
			stitchedBitmap.compress(format, quality, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		D.p("Picture imported to file, path: \"" + path + "\"");
	}
	

	public void setOnSelectHandler(OnSelect onSelect) {
		myOnSelect = onSelect;
	}
	
	/**
	 * Matches only the .yla suffix; the intent must carry a data Uri.
	 */
	public boolean isYwLandscape(Intent intent) {
		String path = intent.getData().getPath();
		return path.endsWith(".yla");
	}
	
	/**
	 * Callback that receives the selected landscape id: either a landscape file path or a
	 * "picture."-prefixed cache file name.
	 */
	public interface OnSelect {
		void run(String id);
	}
}
