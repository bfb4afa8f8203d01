/*
 * Callback that receives a new horizon level as an integer.
 */
package yo.lib.skyeraser.core;

public interface HorizonChangeCallback {
	void onChange(int horizonLevel);
}
