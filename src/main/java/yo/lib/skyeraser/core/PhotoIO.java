/*
 * Turns picker and view intents into ActivityResult records, and loads a landscape's photo, JPEG
 * blob and mask into PhotoData from one of three sources: a picked image Uri, a zipped .yla
 * archive, or a directory of separate files. getOpenPhotoIntent stores the camera target Uri in
 * myUserPhotoFromCamera, and parseActivityResult reads it back later, so the same instance must
 * build the intent and handle its result. readPhoto picks a sample size from the display and heap
 * size and writes realWidth, realHeight and sampleSize into PhotoData. readMask later decodes with
 * that stored sampleSize, so the mask is sized like the photo. The class also has helpers for
 * temporary app-private bitmaps and for naming gallery files.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.DeviceUtils;

import yo.lib.YoLibrary;
import yo.lib.skyeraser.core.utils.DevicePhotoProvider;
import yo.lib.skyeraser.core.utils.InputStreamHelper;
import yo.lib.skyeraser.core.utils.LandscapeZipPhotoProvider;
import yo.lib.skyeraser.core.utils.PhotoProvider;
import yo.lib.skyeraser.utils.FileUtils;
import yo.lib.skyeraser.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.IoUtils;

/**
 * Holds the Activity used for the content resolver, private file storage, display size and package
 * manager, plus the pending camera output Uri.
 */
public class PhotoIO {
	/**
	 * Request code that parseActivityResult accepts; the chooser from getOpenPhotoIntent must be
	 * started with it.
	 */
	public static final int PICTURE_SELECTED = 100;
	public static final String LOG_TAG = "PhotoIO";
	private final Activity myActivity;
	private static final String PNG = "png";
	/**
	 * Set by each getOpenPhotoIntent call and copied into the result by parseCameraPhoto; stays
	 * null if no intent was built on this instance.
	 */
	private Uri myUserPhotoFromCamera;

	public PhotoIO(Activity activity) {
		myActivity = activity;
	}
	
	/**
	 * Only RESULT_OK together with PICTURE_SELECTED sets isOk; any other pair returns a result
	 * with every default, including isOk false. The camera test runs first because it is the
	 * branch that accepts a null data intent.
	 */
	public ActivityResult parseActivityResult (int requestCode, int resultCode, Intent data) {
		// Photo has been selected
		ActivityResult result = new ActivityResult();

		if (resultCode == Activity.RESULT_OK && requestCode == PICTURE_SELECTED) {
			result.isOk = true;
			if (isFromCamera(data)) {
				parseCameraPhoto(result);
			} else {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				if (uri == null) {
					result.isOk = false;
				} else if ("yowindow".equals(uri.getScheme())) {
					parseYoWindowData(result, uri);
				} else {
					parseNewPhoto(uri, result);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike parseActivityResult there is no camera branch, and isOk is set true before parsing,
	 * so only parseYoWindowData can clear it again. Anything not recognised as a JPEG or PNG image
	 * is treated as a landscape.
	 */
	public ActivityResult parseViewIntent(Intent data) {
		ActivityResult result = new ActivityResult();
		Uri uri = data.getData();
		if (uri == null) {
			result.isOk = false;
		} else {
			result.isOk = true;
			
			if (isImageType(data) || isImageUri (data)) {
				parseNewPhoto(uri, result);
			} else {
				parseYoWindowData(result, uri);
			}
			
		}
		return result;
	}
	
	/**
	 * Compares the lowercased last path segment, so "IMG.JPG" matches; only the ".png" and ".jpg"
	 * endings are accepted.
	 */
	private boolean isImageUri (Intent data) {
		Uri uri = data.getData();
		// uri may be null
		if (uri == null) {
			return false;
		}
		String filename = uri.getLastPathSegment().toLowerCase();
		if ( filename.endsWith("." + PNG) || filename.endsWith(".jpg") || filename.endsWith(".png") ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The MIME type must start with "image" and contain "jpeg" or "png": "image/jpeg" gives true,
	 * while "image/gif" and a null type give false.
	 */
	public boolean isImageType(Intent data) {
		String type = data.getType();
		if (type != null) {
			// Image
			if (type.startsWith("image")) {
				// jpeg or png only
				if (type.contains("jpeg") || type.contains("png")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates no LandscapeInfo; the source Uri is the file that getOpenPhotoIntent asked the
	 * camera app to write.
	 */
	private void parseCameraPhoto(ActivityResult result) {
		result.sourecePhotoUri = myUserPhotoFromCamera;
		result.isCameraPhoto = true;
		result.isNewPhoto = true;
	}

	/**
	 * Registers a new LandscapeInfo of type "picture" with a random UUID id in the shared
	 * LandscapeInfoCollection, so later lookups by that id find it. isOk is left as the caller set
	 * it.
	 */
	private void parseNewPhoto(Uri uri, ActivityResult result) {
		final String id = UUID.randomUUID().toString();

		// mark photo as new one
		result.isNewPhoto = true;
		// create landscape info
		final LandscapeInfo landscapeInfo = new LandscapeInfo();
		landscapeInfo.setType("picture");
		landscapeInfo.setId(id);
		LandscapeInfoCollection.geti().put(landscapeInfo);
		result.landscapeInfo = landscapeInfo;
		result.sourecePhotoUri = uri;
	}


	
	/**
	 * Returns the "title" column of the first row, or instead when the query returns no cursor, no
	 * rows or no such column.
	 */
	public static String getTitleFromContentUri (Context context, Uri uri, String instead) {
		String result = instead;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
	        if (cursor.moveToFirst() && cursor.getColumnIndex("title") >= 0) {
	            result = cursor.getString(cursor.getColumnIndex("title"));
	        }
	        cursor.close();
        }
        return result;
	}
	
	/**
	 * A path ending in ".yla" is read as a zip stream, and the first entry whose name ends in
	 * "ywlj" is parsed as the landscape JSON. Any other path is loaded as a landscape directory.
	 * On success the info goes into the collection and isNewPhoto is set false. Exceptions are
	 * logged and fall through to isOk = false.
	 */
	public void parseYoWindowData(ActivityResult result, Uri uri) {
		// deserialize
		String path = uri.getPath();
		if (path.endsWith(".yla")) {
			InputStream ininstream = null;
			try {
				ininstream = InputStreamHelper.getInputStream(myActivity, uri);
				// A null stream skips this block and reaches the final isOk = false after the
				// finally.
				if (ininstream != null) {
					ZipInputStream zipInputStream = new ZipInputStream(ininstream);
					ZipEntry zipEntry = null;
					// After getNextEntry the stream is positioned at that entry's data, so
					// loadJson reads only that entry.
					while ((zipEntry = zipInputStream.getNextEntry()) != null) {
						if (zipEntry.getName().endsWith("ywlj")) {
							// Once we get the entry from the zipStream,
							// reading from the zipStream
							// will begin automatically.
							// we pass the zipStream to the load parser
							result.landscapeInfo = LandscapeInfo.loadJson(path,
									zipInputStream);
							LandscapeInfoCollection.geti().put(
									result.landscapeInfo);
							break;
						}
						// Skips the rest of an entry that is not needed before moving to the next
						// one.
						zipInputStream.closeEntry();
					}
					// No entry ending in "ywlj" means the archive holds no landscape description.
					if (result.landscapeInfo == null) {
						result.isOk = false;
						return;
					}

					result.isNewPhoto = false;
					return;
				}
			} catch (Exception e) {
				D.severe(e);
			} finally {
				IoUtils.closeSilently(ininstream);
			}
		} else  {
			File dir = new File(path);
			try {
				result.landscapeInfo = LandscapeInfo.loadJson(dir);
				LandscapeInfoCollection.geti().put(result.landscapeInfo);
				result.isNewPhoto = false;
				return;
			} catch (IOException e) {
				D.severe(e);
			} catch (JSONException e) {
				D.severe(e);
			}
		}
		
		// Reached after a logged exception or a null archive stream.
		result.isOk = false;
	}
	
	private boolean isFromCamera(Intent data) {
		// A null data intent is counted as a camera result, as is an explicit capture action.
		return data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
	}
	
	/**
	 * Sources are tried in this order: a source Uri (a new photo), then an archive named by the
	 * landscape dir url, then a directory with separate photo and mask files. orientation is the
	 * user rotation; readPhoto adds the stored media orientation to it.
	 */
	public PhotoData loadPhoto(PhotoData photoData) throws IOException {
		int orientation = photoData.orientation;
		Logger.v(LOG_TAG,"loadPhoto: photoData=%s", photoData);
		if (photoData.sourcePhotoUri != null) {			
			loadDataFromSource(photoData);
		} else if (photoData.landscapeInfo.getDirUrl().endsWith(".yla")) {
			InputStream mISTmpPhoto = null;
			ZipFile zf = null;
			try {
				// ZipFile gives random access, so the same photo entry can be opened twice: once
				// through the provider for the sampled bitmap and once for the blob.
				zf = new ZipFile(photoData.landscapeInfo.getDirUrl());
				Enumeration< ? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					String name = ze.getName();			
					switch (name) {
					case "photo.jpg":
						// first read photo
						PhotoProvider provider = new LandscapeZipPhotoProvider(ze, zf);
						photoData.photo = readPhoto(photoData, provider, orientation, photoData.crop);
						// and in second calculate blob
						mISTmpPhoto = zf.getInputStream(ze);
						readPhotoBlob(photoData, mISTmpPhoto, orientation);
						break;
					// The mask is decoded only when PhotoData has none yet. readMask uses
					// photoData.sampleSize as it stands at that moment, so if "mask.png" comes
					// before "photo.jpg" in the archive, it gets the value held before readPhoto
					// updated it.
					case "mask.png":
						// read mask at the user size
						if (photoData.mask == null) {
							mISTmpPhoto = zf.getInputStream(ze);
							photoData.mask = readMask(photoData, mISTmpPhoto);
						}
						break;
					}
					// Closes the per-entry stream on each pass so the variable can be reused; the
					// finally block covers the exception paths.
					if (mISTmpPhoto != null) {
						mISTmpPhoto.close();
						mISTmpPhoto = null;
					}
				}
			} finally {
				IoUtils.closeSilently(mISTmpPhoto);
				if (zf != null) {
					zf.close();
				}
			}
		} else {
			String urlPhoto = photoData.landscapeInfo.getPhotoUrl();
			String urlMask = photoData.landscapeInfo.getMaskUrl();
			// Directory layout: both files are decoded at full size with no sampling, rotation or
			// crop. A null bitmap from either file raises IOException.
			photoData.photo = BitmapFactory.decodeFile(urlPhoto);
			photoData.photoBlob = FileUtils.readAsByteArray(urlPhoto);
			photoData.mask = BitmapFactory.decodeFile(urlMask);
			if (photoData.photo == null || photoData.mask == null) {
				throw new IOException("Cant read photo or mask!");
			}
		}
		return photoData;
	}

	/**
	 * With a user rotation of zero the stream bytes are stored unchanged. Otherwise the whole
	 * image is decoded, rotated by media orientation plus rotation, and re-encoded as JPEG at
	 * quality 100. Example: media orientation 90 and rotation 270 give (90+270)%360 = 0, so a
	 * zero-degree rotation is applied and the bitmap is still re-encoded. With a null source Uri,
	 * as in the archive path, the media orientation counts as 0.
	 */
	private PhotoData readPhotoBlob(PhotoData photoData, InputStream stream, int orientation)
			throws IOException {
		Logger.v(LOG_TAG,"readPhotoBlob: rotation=%d", orientation);
		if (orientation == 0) {
			// just read photo
			photoData.photoBlob = FileUtils.readAsByteArray(stream);
		} else {
			Logger.v(LOG_TAG,"loadPhoto: orienation changed to %d. Recompressing ...",
					orientation);
			// read bitmap and convert it to blob
			orientation = (getOrientation(photoData.sourcePhotoUri) + orientation) % 360;
			Logger.v(LOG_TAG,"readPhotoAsBlob: orientation=%d", orientation);

			Matrix myMatrix = new Matrix();
			myMatrix.setRotate(orientation);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

			Logger.v(LOG_TAG,"readPhotoAsBlob: rotating ...");
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), myMatrix, false);

			Logger.v(LOG_TAG,"readPhotoAsBlob: compressing ...");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			rotated.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] result = baos.toByteArray();

			// Both bitmaps can be recycled here because the JPEG bytes are already copied out into
			// result.
			rotated.recycle();
			bitmap.recycle();
			
			photoData.photoBlob = result;
		}
		return photoData;
	}
	
	private void loadDataFromSource(PhotoData photoData) throws IOException {
		int orientation = photoData.orientation;
		// dataType is only logged here; isPngImage queries the type again itself.
		String dataType = myActivity.getContentResolver().getType(photoData.sourcePhotoUri);
		Logger.v(LOG_TAG,"loadDataFromSource: dataType=%s", dataType);
		if (isPngImage(photoData)) {
			loadDataFromPngSource(photoData);
			
		} else {
			InputStream isTmpPhoto = null;
			try {
				// convert photo to the user size
				PhotoProvider provider = new DevicePhotoProvider(myActivity, photoData.sourcePhotoUri);
				photoData.photo = readPhoto(photoData, provider, orientation,
						photoData.crop);

				// A fresh stream is opened after readPhoto has closed its own, so the blob is read
				// from the first byte.
				isTmpPhoto = provider.openStream();
				readPhotoBlob(photoData, isTmpPhoto, orientation);
			} finally {
				IoUtils.closeSilently(isTmpPhoto);
			}
		}
	}
	
	/**
	 * A MIME type containing "png" decides at once. Otherwise the Uri's last path segment must end
	 * in ".png". Example: type "image/jpeg" with path ".../a.png" gives true by extension.
	 */
	private boolean isPngImage(PhotoData photoData) {
		// check by data type, then by extension
		String dataType = myActivity.getContentResolver().getType(photoData.sourcePhotoUri);
		boolean result = dataType == null || !dataType.toLowerCase().contains(PNG) ? photoData.sourcePhotoUri.getLastPathSegment().toLowerCase()
				.endsWith(".png") : true;
		return result;
	}

	/**
	 * For a PNG source, transparency becomes the mask. The full image is first re-encoded as JPEG,
	 * which drops alpha, to build the blob. Then a sampled copy is decoded through readPhoto and
	 * scanned pixel by pixel.
	 */
	private void loadDataFromPngSource(PhotoData photoData) throws IOException {
		// this is PNG image, so try to detect mask by alphachannel
		Logger.v(LOG_TAG,"loadDataFromPngSource: reading image ...");
		InputStream isTmpPhoto = null;
		int orientation = photoData.orientation;
		try {
			DevicePhotoProvider provider = new DevicePhotoProvider(myActivity, photoData.sourcePhotoUri);
			isTmpPhoto = provider.openStream();
			
			Bitmap bitmapFull = BitmapFactory.decodeStream(isTmpPhoto);
			
			Logger.v(LOG_TAG,"loadDataFromPngSource: compressing jpeg ...");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmapFull.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] result = baos.toByteArray();
			// readPhotoBlob receives JPEG bytes, so the stored blob is JPEG even for a PNG source.
			readPhotoBlob(photoData, new ByteArrayInputStream(result), orientation);
			
			bitmapFull.recycle();
			// Closed before readPhoto, which opens its own stream from the provider.
			isTmpPhoto.close();
			isTmpPhoto = null;
			Logger.v(LOG_TAG,"loadDataFromPngSource: reading smaller image variant...");
			Bitmap bitmapSmall = readPhoto(photoData, provider, orientation, photoData.crop);
			photoData.photo = bitmapSmall;
		
			Logger.v(LOG_TAG,"loadDataFromPngSource: generating mask and horizon level detection");
			// A mutable ARGB_8888 copy the same size as the displayed photo, so mask pixels line
			// up 1:1 with photoData.photo.
			Bitmap bitmapMask = bitmapSmall.copy(Bitmap.Config.ARGB_8888, true);
			int pix = bitmapSmall.getHeight() * bitmapSmall.getWidth(); 
			int [] colorsSmall = new int[pix];
			int [] colorsMask = new int[pix];
			// get colors
			bitmapSmall.getPixels(colorsSmall, 0, bitmapSmall.getWidth(), 0, 0, bitmapSmall.getWidth(), bitmapSmall.getHeight());
			int clrMask = 0xffff0000;
			int clrNoMask = 0x00000000;
			int i;
			int maxLevel = -1;
			// Any pixel with alpha below 255 is masked. Its row is i / width, and maxLevel keeps
			// the largest masked row index. Example: width 400 and i = 1250 give row 3.
			for (i = 0; i < pix; ++i) {
				if (Color.alpha(colorsSmall[i]) < 255) {
					// this is part of mask
					colorsMask[i] = clrMask;
					// calculate last horizon level.
					int level = i / bitmapSmall.getWidth();
					maxLevel = Math.max(maxLevel, level);
				} else {
					colorsMask[i] = clrNoMask;
				}
			}
			// A fully opaque image leaves maxLevel at -1, so the horizon level is not changed and
			// every mask pixel has alpha 0.
			if (maxLevel >= 0) {
				// save horizon level
				photoData.landscapeInfo.setHorizonLevel(maxLevel);
			}
			// create mask.png
			bitmapMask.setPixels(colorsMask, 0, bitmapMask.getWidth(), 0, 0,
					bitmapMask.getWidth(), bitmapMask.getHeight());
			photoData.mask = bitmapMask;
			
		} finally {
			IoUtils.closeSilently(isTmpPhoto);
		}
		
		Logger.v(LOG_TAG,"loadDataFromPngSource: finished");
	}

	/**
	 * Decodes at the inSampleSize readPhoto chose for the photo, so the mask matches the photo's
	 * size. The 1 MB mark is set but never reset here.
	 */
	private Bitmap readMask(PhotoData photoData, InputStream stream) {
		// read mask at the user size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = photoData.sampleSize;
		
		Logger.v(LOG_TAG,"readMask: sampleSize=%d", photoData.sampleSize);
		if (!stream.markSupported()) {
			stream = new BufferedInputStream(stream);
		}
		stream.mark(1024 * 1024);
		Bitmap res = BitmapFactory.decodeStream(stream, null, options);
		
		Logger.v(LOG_TAG,"readMask: result w=%d, h=%d", res.getWidth(), res.getHeight());
		
		return res;
	}
	
	/**
	 * Runs a bounds-only pass, then a sampled decode of the whole image or of a region. It sets
	 * realWidth and realHeight, and sets sampleSize when there is no crop. The crop is in pixels
	 * of the previously sampled image and is scaled back up by the old sampleSize.
	 */
	private Bitmap readPhoto(PhotoData photoData, PhotoProvider provider,
			int rotation, Rect crop) throws IOException {
		Logger.v(LOG_TAG,"readPhoto: photo=%s, provider=%s, rotation=%d",photoData,provider,rotation);
		int orientation = getOrientation(photoData.sourcePhotoUri);
		// Combines stored media orientation with the user rotation, e.g. 90 + 180 gives 270.
		orientation = (orientation + rotation) % 360;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream imageIS = provider.openStream();
		// TODO is it the best way to check?
		if (!imageIS.markSupported()) {
			imageIS = new BufferedInputStream(imageIS);
		}
		// Marks with available() as the limit so the stream can be reset after the bounds pass; if
		// reset fails, the stream is reopened from the provider.
		imageIS.mark(imageIS.available());
		BitmapFactory.decodeStream(imageIS, null, options);
		int sampleSize = photoData.sampleSize;
		// get display sizes
		int[] size = DeviceUtils.getDisplaySize(myActivity);
		int displayWidth = size[0];
		int displayHeight = size[1];
		Logger.v(LOG_TAG,"readPhoto: display width=%d, height=%d ", displayWidth,
				displayHeight);

		int rawWidth = options.outWidth;
		int rawHeight = options.outHeight;
		Logger.v(LOG_TAG,"readPhoto: raw image width=%d, height=%d ", rawWidth,
				rawHeight);

		if (crop == null) {
			photoData.realWidth = options.outWidth;
			photoData.realHeight = options.outHeight;
		} else {
			// Crop sides are in sampled pixels, so they are multiplied back: a 500x300 crop with
			// sampleSize 4 gives 2000x1200.
			photoData.realWidth = crop.width() * sampleSize;
			photoData.realHeight = crop.height() * sampleSize;

		}

		// TODO check we have to do it if photo has sampleSize > 1 (check it again for bitmap decoder)
		
		// if rotation is not multiple of 180 degrees, change width and height
		if (rotation % 180 != 0) {
			int tmp = photoData.realWidth;
			photoData.realWidth = photoData.realHeight;
			photoData.realHeight = tmp;
		}

		// if image source is bigger, decide what sample size suits
		options = new BitmapFactory.Options();
		// The largest real side divided by the smaller display side is floored, then rounded down
		// to a power of two. Example: 4000 over 1080 gives 3.70, floored to 3, then 2.
		int sampleWidth = toNearestPower2((int) Math
				.round(Math.floor(Math.max(photoData.realWidth,
						photoData.realHeight)
						/ (float) Math.min(displayWidth, displayHeight))),
				false);
		// May raise the sample size further when the sampled image would not fit in free heap.
		int roundedSampleWidth = getSampleSizeThatFitsMemory(rawWidth,
				rawHeight, sampleWidth);

		options.inSampleSize = roundedSampleWidth;
		// With a crop, the stored sampleSize is kept so the crop's coordinate scale stays valid
		// for later decodes.
		if (crop == null) {
			photoData.sampleSize = options.inSampleSize;
		}

		try {
			imageIS.reset();
		} catch (IOException e) {
			Logger.v(LOG_TAG,"readPhoto: reset error %s. Reopening stream.", e);
			// reset is not supported ? reopen stream again
			IoUtils.closeSilently(imageIS);
			imageIS = provider.openStream();
		}
		
		Bitmap res = null;
		try {
			// Scales the crop into raw pixel coordinates, clamps it to the image, maps it for
			// orientation, then decodes only that region at the new sample size.
			if (crop != null) {
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageIS, false);
				RectF rr = new RectF(crop);
				// need recalculate
				Matrix matrix = new Matrix();
				matrix.setScale(sampleSize, sampleSize);
				matrix.mapRect(rr);
				Rect r = new Rect();
				rr.round(r);
				checkCutBounds(r, rawWidth, rawHeight);
				rotateCutRect(r, rawWidth, rawHeight, orientation);
				res = decoder.decodeRegion(r, options);
			} else {
				res = BitmapFactory.decodeStream(imageIS, null, options);
			}
		} finally {
			IoUtils.closeSilently(imageIS);
		}

		if (res == null) {
			throw new IOException("Can't load photo");
		}

		// create rotation matrix
		Matrix myMatrix = new Matrix();
		myMatrix.setRotate(orientation);
		// create new bitmap straight to screen orientation
		Bitmap res1 = Bitmap.createBitmap(res, 0, 0, res.getWidth(),
				res.getHeight(), myMatrix, false);
		res = res1;
		Logger.v(LOG_TAG,"readPhoto: result width=%d, height=%d ", res.getWidth(),
				res.getHeight());

		IoUtils.closeSilently(imageIS);
		
		return res;
	}

	/**
	 * Estimates in whole megabytes, truncated: 4 bytes per pixel times 15. Example: 1000x750 gives
	 * 45,000,000 bytes, which is 42 MB. The int product stays in range only while w*h is below
	 * about 35.7 million pixels.
	 */
	private int getRequiredMemory(int w, int h) {
		// estimate in Mb: 4 bytes per pixel with a factor of 15
		int res = 4 * w * h * 15;
		res = res / 1024 / 1024;
		return res;
	}

	/**
	 * free is maxMemory minus totalMemory, both in MB. The need is the estimate for the sampled
	 * size plus 20% of maxMemory. If the need exceeds free, floor(sqrt(need/free)) is added to the
	 * sample, which is then rounded up to a power of two. Example: max 256 and total 100 give free
	 * 156. A 4000x3000 image at sample 2 needs 171+52 = 223 MB. sqrt(1.43) floors to 1, giving 3,
	 * which rounds up to 4.
	 */
	private int getSampleSizeThatFitsMemory(int rawWidth, int rawHeight,
			int sampleWidth) {
		Logger.v(LOG_TAG,"getSampleSizeThatFitsMemory: width=%d, height=%d, desiredSampleSize=%d",
				rawWidth,rawHeight,sampleWidth);
		Runtime rt = Runtime.getRuntime();
		long maxMemory = rt.maxMemory() / 1024 / 1024;
		long total = rt.totalMemory() / 1024 / 1024;
		long free = maxMemory - total;
		// memory needed for the sampled image
		long textureSize = getRequiredMemory(rawWidth / sampleWidth, rawHeight
				/ sampleWidth);
		// reserve 20% of max memory in addition
		long copiedMemory = (long) (Math.ceil(maxMemory * 0.2f));
		long maxRequiredMemory = textureSize + copiedMemory;

		Logger.v(LOG_TAG,"getSampleSizeThatFitsMemory: maxRequiredMemory=%d (delta=%d)Mb, maxMemory=%d, totalMemory=%d, availableMemory=%d",
				maxRequiredMemory,copiedMemory,maxMemory,total,free);
		// important, we need free some memory
		if (maxRequiredMemory > free) {
			Logger.v(LOG_TAG,"getSampleSizeThatFitsMemory: desired sample size woun't fit in memory");
			// Math.max(free, 1) avoids dividing by zero or a negative free value.
			float freeWithAntiAliesing = (float) maxRequiredMemory / (float) Math.max(free, 1);
			int desired = sampleWidth
					+ (int) Math.floor(Math.sqrt(freeWithAntiAliesing));
			Logger.v(LOG_TAG,"getSampleSizeThatFitsMemory: estimatedPower=%d", desired);
			desired = toNearestPower2(desired, true);
			sampleWidth = desired;
			Logger.v(LOG_TAG,"getSampleSizeThatFitsMemory: nearest inSampleSize=%d", sampleWidth);
		}
		return sampleWidth;
	}

	/**
	 * Clamps the rect: a width larger than rawWidth moves right to rawWidth, a height larger than
	 * rawHeight moves bottom to rawHeight, and negative left or top become 0.
	 */
	private void checkCutBounds(Rect crop, int rawWidth, int rawHeight) {
		// check we not above of size
		if (crop.width() > rawWidth) {
			crop.right = rawWidth;
		}
		if (crop.height() > rawHeight) {
			crop.bottom = rawHeight;
		}
		if (crop.left < 0) {
			crop.left = 0;
		}
		if (crop.top < 0) {
			crop.top = 0;
		}
	}

	/**
	 * Maps a crop from the rotated view back into raw image coordinates. At 180 both axes are
	 * mirrored: with raw 4000x3000, (0,0,1000,500) becomes left 3000, top 2500, right 4000, bottom
	 * 3000. At 90, (100,200,300,400) becomes left 200, top 2700, right 400, bottom 2900. Other
	 * angles leave the rect unchanged.
	 */
	private void rotateCutRect(Rect rect, int rawWidth, int rawHeight, int orientation) {
		// we need rotate crop frame
		if ((orientation % 360) == 180) {
			int tTop = rect.top;
			int tBottom = rect.bottom;
			int tLeft = rect.left;
			int tRight = rect.right;
			// mirror top-bottom
			rect.top = rawHeight - tBottom;
			rect.bottom = rawHeight - tTop;
			// mirror left-right
			rect.right = rawWidth - tLeft;
			rect.left = rawWidth - tRight;
		} else if ((orientation % 360) == 90) {
			int tTop = rect.top;
			int tBottom = rect.bottom;
			int tLeft = rect.left;
			int tRight = rect.right;
			// rotated to left at 90 deg
			rect.left = tTop;
			rect.top = rawHeight - tRight;
			rect.right = rawWidth - (rawWidth - tBottom);
			rect.bottom = rawHeight - tLeft;

		} else if ((orientation % 360) == 270) {
			int tTop = rect.top;
			int tBottom = rect.bottom;
			int tLeft = rect.left;
			int tRight = rect.right;
			rect.left = rawWidth - tBottom;
			rect.bottom = rawHeight - (rawHeight - tRight);
			rect.right = rawWidth - tTop;
			rect.top = tLeft;
		}
	}
	
	/**
	 * Reads the media ORIENTATION column for the Uri; returns 0 for a null Uri, a null cursor or
	 * no rows.
	 */
	public int getOrientation(Uri imageUri) {
		int res = 0;

		if (imageUri != null) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = myActivity.getContentResolver().query(imageUri, projection,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					res = c.getInt(c.getColumnIndex(projection[0]));
				}
				c.close();
			}
		}

		return res;
	}

	/**
	 * Rounds through log2, down or up by the flag; zero or negative input gives 1. Examples: 5
	 * gives 4 (down) or 8 (up), and 8 gives 8 either way.
	 */
	public static int toNearestPower2(int desired, boolean higher) {
		// check if not less than or equal zero
		if (desired <= 0) {
			return 1;
		}

		double base = Math.log(desired) / Math.log(2);

		double roundedBase = (higher) ? Math.ceil(base) : Math.floor(base);

		double res = Math.pow(2, roundedBase);

		return (int) res;
	}
	
	
	/**
	 * Creates the camera folder on external storage and picks a random ".jpg" target, remembered
	 * for parseCameraPhoto. One explicit capture intent with EXTRA_OUTPUT is built per resolving
	 * activity. These go in as initial intents beside the gallery pick chooser, plus the landscape
	 * gallery when .yla files exist. Each call replaces the remembered Uri.
	 */
	public Intent getOpenPhotoIntent() throws Exception {
		File path = new File(Environment.getExternalStorageDirectory() + File.separator
				+ YoLibrary.yowindowExternalStoragePath + "/camera" + File.separator);
		path.mkdirs();
		String filename = UUID.randomUUID().toString() + ".jpg";
		File file = new File(path, filename);
		// save uri if photo will be taken
		myUserPhotoFromCamera = Uri.fromFile(file);

		// start activity
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// now we have different application and need choose where fetch
		// photo
		PackageManager packageManager = myActivity.getPackageManager();
		if (packageManager == null) {
			throw new Exception("Can't find package manager");
		}
		java.util.List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			if (res.activityInfo != null) {
				final String packageName = res.activityInfo.packageName;
				final Intent intent = new Intent(captureIntent)
						.setComponent(new ComponentName(res.activityInfo.packageName,
								res.activityInfo.name)).setPackage(packageName)
						.putExtra(MediaStore.EXTRA_OUTPUT, myUserPhotoFromCamera);
				cameraIntents.add(intent);
			}
		}
		// attach intent to choose file
		Intent i = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent chooserIntent = Intent.createChooser(i, "Select Source");

		// also support select landscape from local storage
		if (hasLandscapeFiles()) {
			cameraIntents.add(new Intent(myActivity, LandscapeGallery.class));
		}
		// put also saved landscapes
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		return chooserIntent;
	}
	
	/**
	 * True only when the gallery folder exists and lists at least one ".yla" file; a null listing
	 * counts as false.
	 */
	public boolean hasLandscapeFiles() {
		File path = new File(Environment.getExternalStorageDirectory() + File.separator
				+ YoLibrary.landscapeGalleryExternalStoragePath);
		// filter to get only yla files
		if (path.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					return fileName.endsWith(".yla");
				}
			};
			String [] allManifests = path.list(filter);
			return (allManifests != null && allManifests.length > 0);
		}
		return false;
	}
	
	/**
	 * Overwrites the app-private file "mask" as PNG, which keeps the alpha channel.
	 */
	public void saveMaskToTmpStorage(Bitmap maskbitmap)
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = myActivity.openFileOutput("mask", Context.MODE_PRIVATE);
			maskbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	// TODO remove method signature without name param
	public void savePhotoToTmpStorage(Bitmap maskbitmap) throws IOException {
		// Uses the default name "photo", which readPhotoFromTmpStorage() reads back.
		savePhotoToTmpStorage(maskbitmap, "photo");
	}


	// ============================================
	// creating and reading of temporary photos
	public void savePhotoToTmpStorage(Bitmap maskbitmap, String imageName) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = myActivity.openFileOutput(imageName,
					Context.MODE_PRIVATE);
			maskbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	public Bitmap readPhotoFromTmpStorage() throws IOException {
		return readPhotoFromTmpStorage("photo");
	}
	
	// TODO remove method signature without name param
	public Bitmap readPhotoFromTmpStorage(String imageName) throws IOException {
		FileInputStream fis = null;
		try {
			fis = myActivity.openFileInput(imageName);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			return bitmap;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public Bitmap readMaskFromTmpStorage() throws IOException {
		FileInputStream fis = null;
		try {
			fis = myActivity.openFileInput("mask");
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes to ALPHA_8, so only alpha is kept; masks built by loadDataFromPngSource
			// carry their information in alpha (0xff masked, 0x00 not).
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			return bitmap;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
	
	/**
	 * Checks for "<name>.yla" in the gallery folder, built from the landscape's name.
	 */
	public boolean landscapeFileExists(PhotoData photoData) {
		File file = getLandscapeFile(photoData.landscapeInfo);
		return file != null && file.exists();
	}
	
	public interface OnCompleteListener {
		public void onComplete();
	}
	
	/**
	 * Shows a localized progress dialog and wraps the listener so the dialog is dismissed before
	 * the caller's onComplete runs.
	 */
	public void saveLandscape(final Context context, PhotoData photoData, final OnCompleteListener listener) {
		final ProgressDialog dialog = ProgressDialog
				.show(context, RsLocale.get("Saving")
						+ "...", RsLocale
						.get("It may take a few seconds"));
		SaveLandscapeTask task = new SaveLandscapeTask(context, photoData, new OnCompleteListener() {
			
			@Override
			public void onComplete() {
				dialog.dismiss();
				listener.onComplete();
			}
		});
		task.execute();

	}
	
	public static File getLandscapeFile(LandscapeInfo landscapeInfo) {
		return getLandscapeFile(landscapeInfo.getName());
	}
	
	/**
	 * Path is the gallery folder, then the name, then ".yla"; the name is not checked for
	 * separators.
	 */
	public static File getLandscapeFile(String name) {
		return new File(getDirPath() + File.separator + name + ".yla");
	}

	/**
	 * Inner class whose private fields are set only by PhotoIO's parse methods; callers read them
	 * through the getters. sourecePhotoUri is public and holds the picked or camera image.
	 */
	public class ActivityResult {
		private boolean isOk = false;
		private boolean isCameraPhoto = false;
		private boolean isNewPhoto = false;
		private LandscapeInfo landscapeInfo = null;
		public Uri sourecePhotoUri;
		
		public boolean isOk() {
			return isOk;
		}
		
		public boolean isCameraPhoto() {
			return isCameraPhoto;
		}
		
		public boolean isNewPhoto() {
			return isNewPhoto;
		}
		
		public LandscapeInfo getLandscapeInfo() {
			return landscapeInfo;
		}
	}


	/**
	 * Gallery folder under external storage, shared by every file-naming helper below.
	 */
	public static String getDirPath() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ YoLibrary.landscapeGalleryExternalStoragePath;
	}

	
	/**
	 * Returns the first free file: "name.yla", then "name_1.yla", "name_2.yla" and so on.
	 */
	public static File getAvailableLandscapeFile(String fileName) {
		File path = new File(getDirPath(), fileName + ".yla");
		int ii = 0;
		// NOTE: it may hangs if more then Int.MAX files exists
		while (path.exists()) {
			path = new File(getDirPath(), fileName + "_" + (++ii) + ".yla");
		}
		return path;
	}
	
	/**
	 * Returns a free base name rather than a file. Numbering starts at _2 because ii begins at 1
	 * and is pre-incremented: if "Park.yla" exists the result is "Park_2".
	 */
	public static String getAvailableLandscapeName(String name) {
		String fileName = name;
		File path = new File(getDirPath(), fileName + ".yla");
		int ii = 1;
		// NOTE: it may hangs if more then Int.MAX files exists
		while (path.exists()) {
			fileName = name + "_" + (++ii);
			path = new File(getDirPath(), fileName + ".yla");
			
		}
		return fileName;
	}

}
