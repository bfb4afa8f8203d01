/*
 * Supplies the gallery's grid cells: each shows a landscape's name, a lazily loaded thumbnail and
 * a tint when its position is selected. Selection is kept per position in a SparseBooleanArray,
 * and getSelectedItems maps those positions back onto the current item array. Every cell's
 * LazyImageView gets the same LruCache and blank preview bitmap. The constructor creates the
 * thumbnail folder under the gallery folder.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yo.lib.R;
import yo.lib.stage.landscape.LandscapeInfo;

class LandscapeGalleryAdapter extends BaseAdapter {
	private Activity myContext;
	private LayoutInflater myInflater;
	private LandscapeInfo[] myItems;
	private int myImageDim;
	/**
	 * A single blank imageDim x imageDim bitmap serves as the placeholder for every cell.
	 */
	private Bitmap myPreviewBitmap;
	
	/**
	 * Keys are positions and values the checked state; unchecked positions stay stored as false,
	 * which is why getSelectedCount counts the true values.
	 */
	private SparseBooleanArray mySelectedItems = new SparseBooleanArray();

	private final String landscapeThumbDir;

	public LandscapeGalleryAdapter(Activity context, LandscapeInfo[] landscapeInfoList, int imageDim, String landscapeGalleryDir) {
		myContext = context;
		myInflater = LayoutInflater.from(context);
		myItems = landscapeInfoList;
		myImageDim = imageDim;
		myPreviewBitmap = Bitmap.createBitmap(imageDim, imageDim, Bitmap.Config.ARGB_8888);

		landscapeThumbDir = landscapeGalleryDir + File.separator + LandscapeGallery.THUMBNAIL_DIR;
		
		File thumbDir = new File(landscapeThumbDir);
		if(!thumbDir.exists())
			thumbDir.mkdirs();
	}

	public int getSelectedCount() {
		int count = 0;
		for(int i = 0; i < mySelectedItems.size(); i++) {
			if(mySelectedItems.valueAt(i))
				count++;
		}
		return count;
	}


	@Override
	public int getCount() {
		return myItems.length;
	}

	@Override
	public Object getItem(int position) {
		return myItems[position];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * The cache budget is an eighth of the maximum heap, which holds the bitmaps' pixels too up to
	 * Android 7, so the rest is left for other bitmaps. Entries are counted at 4 bytes per pixel,
	 * so a 400 x 400 bitmap costs 640,000.
	 */
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getWidth() * bitmap.getHeight() * 4;
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LandscapeViewHolder holder = null;
		
		if(convertView == null) {
			convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
			holder = new LandscapeViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LandscapeViewHolder) convertView.getTag();
		}

		// These are set on every bind because a recycled view may be bound to any position.
		holder.imageView.setCache(cache);
		holder.imageView.setActivity(myContext);

		final LandscapeInfo item = (LandscapeInfo) getItem(position);

		holder.imageView.setTempImage(myPreviewBitmap);
		
		// INVISIBLE rather than GONE keeps the tint in the cell's layout.
		if(mySelectedItems.get(position, false))
			holder.tint.setVisibility(View.VISIBLE);
		else
			holder.tint.setVisibility(View.INVISIBLE);

		//if the url is to the yl archive
		boolean yla = (item.getDirUrl().lastIndexOf(LandscapeGallery.FILE_EXTENSION) != -1);
		// Archive items load from the archive path alone; folder items pass their photo and mask
		// urls.
		if(yla) {
			holder.imageView.lazyImageLoad(item.getDirUrl(), myImageDim);
		} else {
			holder.imageView.lazyImageLoad(item.getPhotoUrl(), item.getMaskUrl(), myImageDim);
		}
		
		holder.textView.setText(item.getName());
		
		return convertView;
	}

	public List<LandscapeInfo> getSelectedItems() {
		List<LandscapeInfo> result = new ArrayList<LandscapeInfo>();
		// Only positions inside the current array are checked, so stored positions beyond it are
		// ignored.
		for(int i = 0; i < myItems.length; i++) {
			if(mySelectedItems.get(i, false))
			{
				result.add(myItems[i]);
			}
		}
			
		return result;
	}

	public void clearSelection() {
		this.mySelectedItems.clear();
		notifyDataSetChanged();
	}

	public boolean isSelected(int position) {
		return mySelectedItems.get(position, false);
	}

	public void setSelectedPosition(int position, boolean isChecked) {
		// No redraw happens here; the caller has to call notifyDataSetChanged.
		this.mySelectedItems.put(
			position, isChecked);
	}

	private class LandscapeViewHolder {
		final LazyImageView imageView;
		final TextView textView;
		final View tint;

		private LandscapeViewHolder(View view) {
			imageView = (LazyImageView) view.findViewById(R.id.gallery_picture);
			// The thumbnail folder is passed once, when the holder is created for a new view.
			imageView.setLandscapeThumbDir(landscapeThumbDir);
			textView = (TextView) view.findViewById(R.id.gallery_picture_text);
			tint = view.findViewById(R.id.tint);
		}
	}

	public void setItems(LandscapeInfo[] items) {
		// The selection is kept as is, so stored positions now refer to indices in the new array.
		myItems = items;
		notifyDataSetChanged();
	}
}
