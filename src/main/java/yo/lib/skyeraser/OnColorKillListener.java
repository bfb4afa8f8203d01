package yo.lib.skyeraser;

import android.graphics.Bitmap;

/**
 * Callbacks around one color-kill pass: a pre call with the bitmap, one or more result variants,
 * then a post call.
 */
public interface OnColorKillListener {
    void onColorKill(int i, boolean z);

    void onColorKill(float f, float f2);

    void onColorKill(int[] iArr);

    void onColorKill(int[] iArr, int[] iArr2);

    void onPostColorKill();

    void onPreColorKill(Bitmap bitmap);
}
