/*
 * Callback told by LoadPhotoHandler about each successfully loaded PhotoData.
 */
package yo.lib.skyeraser.model;

import yo.lib.skyeraser.core.PhotoData;

public interface PhotoDataConsumer {
  public void onPhotoDataLoaded(PhotoData photoData);
}
