/*
 * Callback contract for removing colors from a photo: a hook before with the bitmap, several ways
 * to request a removal, and a hook after.
 */
package yo.lib.skyeraser;

import android.graphics.Bitmap;

public interface OnColorKillListener {
    void onColorKill(int color, boolean isTransitionRequired);

    void onColorKill(float photoX, float photoY);

    void onColorKill(int[] lineCoordinates);

    void onColorKill(int[] lineCoordinates, int[] colorSeedPointsGlobalIndexes);

    void onPostColorKill();

    void onPreColorKill(Bitmap bitmap);
}
