/*
 * Support-library twin of the framework intent loader: it parses a view intent into PhotoData in
 * the background through PhotoDataLoadHelper, built once from the given PhotoIO and context.
 */
package yo.lib.skyeraser.loader.support;

import android.content.Context;
import android.content.Intent;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.loader.PhotoDataLoadHelper;

public class PhotoDataFromIntentLoader extends android.support.v4.content.AsyncTaskLoader<PhotoData> {

  public static final String LOG_TAG = "PhotoDataFromIntentLoader";
  private final PhotoDataLoadHelper myLoadHelper;
  private final Intent myIntent;

  public PhotoDataFromIntentLoader(Context context, PhotoIO photoIO, Intent intent) {
    super(context);
    myLoadHelper = new PhotoDataLoadHelper(photoIO, context);
    myIntent  = intent;
  }

  @Override
  protected void onStartLoading() {
    // Starts a new load each time the loader starts, since no finished result is cached or
    // delivered again here.
    forceLoad();
  }

  @Override
  public PhotoData loadInBackground() {
    return myLoadHelper.load(myIntent);
  }
}
