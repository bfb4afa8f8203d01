/*
 * Provides geometry helpers that fill in a Matrix or adjust a rectangle: fit-center, center-crop
 * and fit-width-bottom scaling, centering a rectangle on a point, clamping a rectangle to cover
 * another, and linear interpolation between two rectangles. Each method writes its result into a
 * caller-supplied Matrix or rectangle instead of returning a new object.
 */
package yo.lib.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ScalingUtils {

    private ScalingUtils() {
    }

    public static void fitToCenter(int viewWidth, int viewHeight, int bitmapWidth, int bitmapHeight, Matrix imageMatrix) {
        RectF srcRectF = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF dstRectF = new RectF(0, 0, viewWidth, viewHeight);
        // setRectToRect replaces the matrix content. For a 100x200 view and a 50x50 bitmap, the
        // scale is 2 and the image is 100x100, shifted down 50 to sit centered.
        imageMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
    }

    public static void moveToCenter(Rect rect, int expectedCenterX, int expectedCenterY) {
        // For a rectangle centered at (10,10) and an expected center of (50,20), the offset is
        // (40,10).
        rect.offset(expectedCenterX - rect.centerX(), expectedCenterY - rect.centerY());
    }

    /**
     * Grows originalRect, keeping its aspect ratio, until it is at least as large as correctRect
     * in both directions. It then shifts it so it covers correctRect completely. For example,
     * 100x50 against 200x80 gives a ratio of 2, a width difference of -100 and inset(-50,-25); the
     * result is 200x100, which already covers the height.
     */
    public static void changeToFit(RectF originalRect, RectF correctRect) {
        float ratio = originalRect.width() / originalRect.height();
        if (originalRect.width() < correctRect.width()) {
            float difference = originalRect.width() - correctRect.width();
            // A negative inset enlarges the rectangle, and dividing by the ratio grows the height
            // in proportion to the width.
            originalRect.inset(difference / 2f, difference / ratio / 2f);
        }
        if (originalRect.height() < correctRect.height()) {
            float difference = originalRect.height() - correctRect.height();
            originalRect.inset(ratio * difference / 2f, difference / 2f);
        }
        // Edges are only pulled in once the rectangle is big enough. Aligning the left and top
        // edges first, then pushing the right and bottom edges, leaves no uncovered gap on any
        // side.
        if (originalRect.width() >= correctRect.width() && originalRect.height() >= correctRect.height()) {
            if (originalRect.left > correctRect.left) {
                originalRect.offsetTo(correctRect.left, originalRect.top);
            }
            if (originalRect.top > correctRect.top) {
                originalRect.offsetTo(originalRect.left, correctRect.top);
            }
            if (originalRect.right < correctRect.right) {
                float horizontalOffset = correctRect.right - originalRect.right;
                originalRect.offset(horizontalOffset, 0);
            }
            if (originalRect.bottom < correctRect.bottom) {
                float verticalOffset = correctRect.bottom - originalRect.bottom;
                originalRect.offset(0, verticalOffset);
            }
        }
    }

    /**
     * Scales uniformly so the source fills the destination, and centers the overflow on the longer
     * axis. The cross-multiplied comparison tests whether the source is wider in aspect. For
     * example, a 200x100 source into 100x100 gives scale 1 and dx = -50.
     */
    public static void centerCrop(int sourceWidth, int sourceHeight, int destWidth, int destHeight, Matrix outMatrix) {
        float scale;
        float dx = 0, dy = 0;

        if (sourceWidth * destHeight > destWidth * sourceHeight) {
            scale = (float) destHeight / (float) sourceHeight;
            dx = (destWidth - sourceWidth * scale) * 0.5f;
        } else {
            scale = (float) destWidth / (float) sourceWidth;
            dy = (destHeight - sourceHeight * scale) * 0.5f;
        }

        // The post calls append to whatever outMatrix already holds; the translation is rounded to
        // whole pixels.
        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(Math.round(dx), Math.round(dy));
    }

    /**
     * Blends each edge linearly: t=0 gives fromRect and t=1 gives toRect. For left edges of 0 and
     * 10, t=0.5 gives 5.
     */
    public static void interpolateRect(RectF out, float t, RectF fromRect, RectF toRect) {
        out.left = fromRect.left * (1f - t) + toRect.left * t;
        out.top = fromRect.top * (1f - t) + toRect.top * t;
        out.right = fromRect.right * (1f - t) + toRect.right * t;
        out.bottom = fromRect.bottom * (1f - t) + toRect.bottom * t;
    }

    /**
     * Scales to the destination width and aligns the bottom edges. For a 100x50 source and a
     * destination of (0,0,200,300), the scale is 2, the new height is 100 and dy is 200. The
     * matrix is appended to, not reset.
     */
    public static void fitWidthAndMoveToBottom(int sourceWidth, int sourceHeight, Rect destRect, Matrix outMatrix) {
        float scale = (float) destRect.width() / (float) sourceWidth;
        float newHeight = sourceHeight * scale;
        float dx = destRect.left;
        float dy = destRect.top + destRect.height() - newHeight;

        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(dx, dy);
    }
}
