/*
 * Holds the current PhotoData and the PhotoIO used to load it.
 */
package yo.lib.skyeraser.model;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

public interface SkyEraserDataHolder {
  public PhotoData getPhotoData();
  public void fillPhotoData(PhotoData data);
  public PhotoIO getPhotoIo();
}
