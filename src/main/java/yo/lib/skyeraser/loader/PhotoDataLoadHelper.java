/*
 * Resolves the data URI of a view intent into a fully loaded PhotoData. load accepts http, https,
 * file and content URIs and sends each to readFile. readFile either passes an image intent
 * straight to PhotoIO, or first copies the stream into a local landscape file and parses a
 * synthetic file intent for it. Either way the parsed data is then loaded through
 * PhotoIO.loadPhoto, and any failure yields null.
 */
package yo.lib.skyeraser.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.utils.InputStreamHelper;
import yo.lib.skyeraser.utils.FileUtils;
import yo.lib.skyeraser.utils.Logger;

public class PhotoDataLoadHelper {
  public static final String LOG_TAG = "PhotoDataLoadHelper";
  private Context myContext;
  /**
   * Holds the intent of the current load; readFile and both checks read it here rather than taking
   * it as a parameter.
   */
  private Intent myIntent;
  private PhotoIO myPhotoIO;

  public PhotoDataLoadHelper(PhotoIO photoIO, Context context) {
    myPhotoIO = photoIO;
    myContext = context;
  }

  /**
   * Returns null for any other scheme, and also on every failure inside readFile.
   */
  public PhotoData load(Intent intent) {
    PhotoData result = null;
    myIntent = intent;
    String uri = myIntent.getData().toString();
    String scheme = myIntent.getScheme();
    Logger.v(LOG_TAG, "load: uri=%s, scheme=%s", uri, scheme);
    if (scheme.equals("http") || scheme.equals("https")) {
      result = readFile();
    } else if (scheme.equals("file")) {
      result = readFile();
    } else if (scheme.equals("content")) {
      result = readFile();
    } else {
      Logger.v(LOG_TAG, "not handled!");
    }
    return result;
  }

  private boolean isImageUri(Intent intent) {
    boolean result = false;
    Uri uri = intent.getData();
    if (uri != null) {
      String name = uri.getLastPathSegment().toLowerCase();
      if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
        result = true;
      }
    }
    return result;
  }

  private boolean isImageType(Intent intent) {
    String type = intent.getType();
    return type != null &&
            type.startsWith("image") &&
            (type.contains("jpeg") || type.contains("png"));
  }

  private PhotoData readFile() {
    PhotoData data = null;
    myIntent.getType();
    // Either the MIME type or the extension of the last path segment is enough to treat the intent
    // as a plain image.
    if (isImageType(myIntent)  || isImageUri(myIntent)) {
      PhotoIO.ActivityResult result = myPhotoIO.parseViewIntent(myIntent);
      if (!result.isOk()) {
        Logger.e(LOG_TAG, "readFile: problem parsing intent.");
        return null;
      }

      data = new PhotoData(result.getLandscapeInfo(),result.sourecePhotoUri);
    } else {
      InputStream input = null;
      try {
        // The context is cast to Activity here, so this branch needs an Activity context.
        input = InputStreamHelper.getInputStream((Activity)myContext, myIntent.getData());
      } catch (IOException e) {
        Logger.v(LOG_TAG, "readFile: error reading uri" + e);
        return null;
      }
      String name = myIntent.getData().getLastPathSegment().toLowerCase();
      // Names the local copy after the .yla file, e.g. "Beach.YLA" becomes "beach"; any other name
      // is stored as "landscape".
      if (name.endsWith(".yla")) {
        name = name.replace(".yla", "");
      } else {
        name = "landscape";
      }

      File file = PhotoIO.getAvailableLandscapeFile(name);
      file.getParentFile().mkdirs();
      boolean ok = FileUtils.saveToFile(input, file.getParentFile(), file.getName());
      Logger.v(LOG_TAG, "readFile: file saved %b. Path=%s", ok, file.getAbsolutePath());
      if (!ok) return null;
      // PhotoIO parses intents, so the saved copy is wrapped in a new intent carrying its file
      // URI.
      Intent fakeIntent = new Intent();
      fakeIntent.setData(Uri.fromFile(file));
      PhotoIO.ActivityResult result = myPhotoIO.parseViewIntent(fakeIntent);
      if (!result.isOk()) {
        return null;
      }
      data = new PhotoData(result.getLandscapeInfo(),result.sourecePhotoUri);
    }
    PhotoData result = null;
    try {
      // Loads from a copy of the parsed data; an IOException is logged and null is returned.
      result = myPhotoIO.loadPhoto(new PhotoData(data));
    } catch (IOException e) {
      e.printStackTrace();
      Logger.v(LOG_TAG, "readFile: error " + e);
    }
    return result;
  }

}
