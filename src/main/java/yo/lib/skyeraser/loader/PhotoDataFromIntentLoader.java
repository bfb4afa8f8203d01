/*
 * Framework loader that turns a view intent into PhotoData on a background thread. It hands the
 * work to a PhotoDataLoadHelper, which it builds once from the given PhotoIO and context.
 */
package yo.lib.skyeraser.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

public class PhotoDataFromIntentLoader extends AsyncTaskLoader<PhotoData> {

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
    // Loads on every start with no kept result, so each start repeats the full intent parsing.
    forceLoad();
  }

  @Override
  public PhotoData loadInBackground() {
    return myLoadHelper.load(myIntent);
  }
}
