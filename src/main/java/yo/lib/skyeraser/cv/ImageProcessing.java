package yo.lib.skyeraser.cv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import yo.lib.skyeraser.core.PhotoData;

/**
 * Whole-bitmap helpers of the editor: fitting a photo to the screen, the fade overlay of the
 * colour-kill area and the cut-out thumbnail of the properties screen.
 */
public class ImageProcessing {

    /**
     * The scale that fits the whole bitmap inside maxWidth x maxHeight: 2000 x 1000 in 1000 x 1000
     * gives 0.5. A smaller bitmap is scaled up the same way.
     */
    public static float getScaleFactor(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scaleX = maxWidth / (float) bitmap.getWidth();
        float scaleY = maxHeight / (float) bitmap.getHeight();
        return Math.min(scaleX, scaleY);
    }

    /**
     * A new bitmap of the same size that is fadeColor where bmp has exactly the given colour and
     * transparent elsewhere, so drawn over the photo it darkens the pixels already marked.
     */
    public static Bitmap grayOut(Bitmap bmp, int color, int fadeColor) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == color ? fadeColor : 0;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * The photo scaled to fit a size x size square, with the masked sky cut out: opaque mask
     * pixels become transparent, as on the stage. A missing mask leaves the photo whole.
     */
    public static Bitmap createThumbnail(PhotoData photoData, int size) {
        Bitmap photo = photoData.photo;
        float scale = getScaleFactor(photo, size, size);
        int width = Math.max(1, Math.round(photo.getWidth() * scale));
        int height = Math.max(1, Math.round(photo.getHeight() * scale));

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, matrix, paint);

        Bitmap mask = photoData.mask;
        if (mask != null) {
            // The mask may have been built on another sample size, so it is fitted on its own.
            Matrix maskMatrix = new Matrix();
            maskMatrix.setScale(width / (float) mask.getWidth(), height / (float) mask.getHeight());
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(mask, maskMatrix, maskPaint);
        }
        return result;
    }
}
