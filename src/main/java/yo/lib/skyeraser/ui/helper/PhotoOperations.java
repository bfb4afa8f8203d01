package yo.lib.skyeraser.ui.helper;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.model.SkyEraserDataHolder;

/**
 * Helper class for simple photo operations
 */
public class PhotoOperations {

	/**
	 * Modifies orientation information inside {@link PhotoData}. After this operation, 
	 * anyone can use it for image rotation.  
	 * @param dataHolder
	 */
	public static void rotateLeft(SkyEraserDataHolder dataHolder) {
		PhotoData photoData = dataHolder.getPhotoData();
		// Orientation stays in steps of 90 and wraps below zero, e.g. 0 becomes -90 and then 270.
		photoData.orientation -= 90;
			
		if (photoData.orientation < 0) {
			photoData.orientation += 360;
		}
	}
	
	/**
	 * Modifies orientation information inside {@link PhotoData}. After this operation, 
	 * anyone can use it for image rotation.  
	 * @param dataHolder
	 */
	public static void rotateRight(SkyEraserDataHolder dataHolder) {
		PhotoData photoData = dataHolder.getPhotoData();
		photoData.orientation += 90;
		
		// Values of 360 and above wrap, so 270 becomes 0 and not 360; 0 then becomes 90 on the
		// next turn.
		if (photoData.orientation >= 360) {
			photoData.orientation -= 360;
		}
	}	
}
