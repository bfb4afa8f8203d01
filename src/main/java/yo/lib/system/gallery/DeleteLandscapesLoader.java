/*
 * Deletes, on a background thread, the directory at each given landscape's path and returns null
 * once the list is done.
 */
package yo.lib.system.gallery;

import android.content.Context;

import java.io.File;
import java.util.List;

import yo.lib.skyeraser.utils.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;

public class DeleteLandscapesLoader extends android.support.v4.content.AsyncTaskLoader<Object> {

	private List<LandscapeInfo> myLandscapeInfoList;

	public DeleteLandscapesLoader(Context context) {
		super(context);
	}

	@Override 
	protected void onStartLoading() {
		forceLoad();
	}	 

	@Override 
	public Object loadInBackground(){
		// setLandscapeInfoList must be called before the load starts, because the list is read
		// here without a null check.
		for(LandscapeInfo info : myLandscapeInfoList)
			FileUtils.deleteDirectory(new File(info.getDirUrl()));
		
		return null;
	}

	public void setLandscapeInfoList(List<LandscapeInfo> items) {
		myLandscapeInfoList = items;		
	}
}
