/*
 * Carries the state of a photo being edited: sampling and real size, source URI, crop, orientation
 * and landscape info, plus in-memory bitmaps and a blob. Parcelling writes only the four ints, the
 * serialised landscape info, the URI and the crop; the bitmaps and blob are lost across a parcel.
 * Reading a parcel also registers the rebuilt landscape info in the shared
 * LandscapeInfoCollection. The copy constructor shares references, while fillFrom merges only the
 * fields the source has set.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoData implements Parcelable {

	public int sampleSize;
	public int realWidth;
	public int realHeight;
	public Uri sourcePhotoUri;
	public Rect crop;
	public int orientation;
	/**
	 * Marked transient; writeToParcel never writes these.
	 */
	public transient byte[] photoBlob;
	public transient Bitmap mask;
	public transient Bitmap photo;
	public transient Bitmap preview;

	public LandscapeInfo landscapeInfo;

	/**
	 * Shallow copy: bitmaps are shared, so recycling one copy affects the other, and photoBlob is
	 * not copied.
	 */
	public PhotoData(PhotoData source) {
		if (source == null)
			throw new IllegalArgumentException("Can't call copy constructor on null reference!");

		sampleSize = source.sampleSize;
		realWidth = source.realWidth;
		realHeight = source.realHeight;
		mask = source.mask;
		photo = source.photo;
		landscapeInfo = source.landscapeInfo;
		orientation = source.orientation;
		preview = source.preview;
		sourcePhotoUri = source.sourcePhotoUri;
		crop = source.crop;
	}

	public PhotoData() {
	}

	public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri) {
		this.landscapeInfo = landscapeInfo;
		this.sourcePhotoUri = sourcePhotoUri;
	}

	/**
	 * Zero ints and null references in the source leave this object's values alone, except
	 * orientation, which is always copied, even when 0.
	 */
	public void fillFrom(PhotoData source) {
		if (source.sampleSize != 0)
			sampleSize = source.sampleSize;
		if (source.realHeight != 0)
			realHeight = source.realHeight;
		if (source.realWidth != 0)
			realWidth = source.realWidth;
		orientation = source.orientation;

		if (source.landscapeInfo != null)
			landscapeInfo = source.landscapeInfo;
		if (source.photo != null)
			photo = source.photo;
		if (source.photoBlob != null)
			photoBlob = source.photoBlob;
		if (source.mask != null)
			mask = source.mask;
		if (source.preview != null)
			preview = source.preview;
		if (source.sourcePhotoUri != null)
			sourcePhotoUri = source.sourcePhotoUri;
		if (source.crop != null)
			crop = source.crop;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
		public PhotoData createFromParcel(Parcel in) {
			return new PhotoData(in);
		}

		public PhotoData[] newArray(int size) {
			return new PhotoData[size];
		}
	};

	/**
	 * Must read in exactly the order writeToParcel writes: four ints, a nullable string, then URI
	 * and crop.
	 */
	public PhotoData(Parcel in) {
		sampleSize = in.readInt();
		realWidth = in.readInt();
		realHeight = in.readInt();
		orientation = in.readInt();

		String landScapeInfoRaw = in.readString(); // read landscape info
		if (landScapeInfoRaw != null) {
			landscapeInfo = new LandscapeInfo();
			landscapeInfo.deserialize(landScapeInfoRaw);
			// Deserialising has a side effect: the info is registered in the shared collection.
			LandscapeInfoCollection.geti().put(landscapeInfo);
		}

		sourcePhotoUri = in.readParcelable(getClass().getClassLoader());
		crop = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public String toString() {
		return String.format(
			Locale.US,
			"%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
			super.toString(), sourcePhotoUri, orientation, landscapeInfo, sampleSize, isNewPhoto());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sampleSize);
		dest.writeInt(realWidth);
		dest.writeInt(realHeight);
		dest.writeInt(orientation);

		// A null string marks missing landscape info, which the parcel constructor checks for.
		String landscapeInfoSerialized = landscapeInfo != null ? landscapeInfo.serializeToString() : null;
		dest.writeString(landscapeInfoSerialized);
		dest.writeParcelable(sourcePhotoUri, 0);
		dest.writeParcelable(crop, 0);
	}

	/**
	 * A photo counts as new only when it has a source URI.
	 */
	public boolean isNewPhoto() {
		return sourcePhotoUri != null;
	}

	/**
	 * Only mask and photo are recycled; preview and photoBlob stay untouched.
	 */
	public void recycle() {
		if (mask != null) {
			mask.recycle();
			mask = null;
		}
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
	}

}
