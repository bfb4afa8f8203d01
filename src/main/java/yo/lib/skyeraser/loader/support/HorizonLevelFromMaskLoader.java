/*
 * Support-library loader that sets the horizon level of a PhotoData from its sky mask.
 * setPhotoData must be called before the load starts. The background work only changes that
 * object's landscapeInfo and returns null.
 */
package yo.lib.skyeraser.loader.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import yo.lib.skyeraser.core.PhotoData;

public class HorizonLevelFromMaskLoader extends android.support.v4.content.AsyncTaskLoader {

  private PhotoData myPhotoData;

  public HorizonLevelFromMaskLoader(Context context) {
    super(context);
  }

  @Override
  protected void onStartLoading() {
    forceLoad();
  }

  @Override
  public Object loadInBackground() {
    if (!detectHorizonLevel() && !myPhotoData.landscapeInfo.isHorizonLevelSet()) {
      // Fallback when no mask row was found and no level is set: mid-height scaled to full size,
      // e.g. a sampled photo 600 px tall with sampleSize 2 gives 600.
      myPhotoData.landscapeInfo.setHorizonLevel(myPhotoData.photo.getHeight()/2 * myPhotoData.sampleSize);
    }
    return null;
  }

  private boolean detectHorizonLevel() {
    boolean result = false;
    Bitmap mask = myPhotoData.mask;
    if (mask != null) {
      int width = mask.getWidth();
      int height = mask.getHeight();
      int[] pixels = new int[width*height];
      mask.getPixels(pixels, 0, width, 0, 0, width, height);
      Point coord = new Point();
      // Scans row by row, so coord ends at the last nonzero pixel, which lies in the lowest row
      // holding any mask pixel.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int pixel = pixels[x+y*width];
          if (pixel != 0) {
            coord.y = y;
            coord.x = x;
          }
        }
      }
      // Row 0 counts as not found; the row is scaled back by sampleSize, e.g. row 120 with
      // sampleSize 4 gives 480.
      if (coord.y != 0) {
        myPhotoData.landscapeInfo.setHorizonLevel(coord.y * myPhotoData.sampleSize);
        result = true;
      }
    }
    return result;
  }

  public void setPhotoData(PhotoData photoData) {
    myPhotoData = photoData;
  }
}
