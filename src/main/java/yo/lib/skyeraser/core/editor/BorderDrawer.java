/*
 * Paints a crop frame that can be dragged to resize. onDraw outlines the given rectangle and adds
 * thick L-shaped handles at its four corners. Sizes and colour come from dimension and colour
 * resources read once in the constructor.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import yo.lib.R;

/**
 * Draw a frame that user can drag to resize.
 */
public class BorderDrawer {
    private final Paint cornerPaint;
    private final Paint borderPaint;

    private final int cornerWidth;
    /**
     * Length of each corner bar along its side, measured from the rectangle's corner.
     */
    private final int cornerLendth;

    public BorderDrawer(Context context) {
        cornerWidth = context.getResources().getDimensionPixelOffset(R.dimen.crop_corner_width);
        cornerLendth = context.getResources().getDimensionPixelOffset(R.dimen.crop_corner_length);

        int borderWidth = context.getResources().getDimensionPixelOffset(R.dimen.crop_border_width);
        int borderColor = context.getResources().getColor(R.color.crop_border_color);

        borderPaint = PaintFactory.createBorderPaint(borderWidth, borderColor);
        cornerPaint = PaintFactory.createCornerPaint(borderColor);
    }

    /**
     * Each corner gets two bars that sit just outside the rectangle: cornerWidth thick and
     * reaching cornerLendth along the edge. For example, with left=100, top=50, width 4 and length
     * 30, the top-left vertical bar spans x 96..100, y 46..80. The horizontal bar spans x 96..130,
     * y 46..50.
     */
    public void onDraw(Canvas canvas, Rect rect) {
        canvas.drawRect(rect, borderPaint);

        canvas.drawRect(rect.left - cornerWidth, rect.top - cornerWidth,
                rect.left, rect.top + cornerLendth, cornerPaint);

        canvas.drawRect(rect.left - cornerWidth, rect.top - cornerWidth,
                rect.left + cornerLendth, rect.top, cornerPaint);

        canvas.drawRect(rect.right - cornerLendth, rect.top - cornerWidth,
                rect.right + cornerWidth, rect.top, cornerPaint);

        canvas.drawRect(rect.right, rect.top - cornerWidth,
                rect.right + cornerWidth, rect.top + cornerLendth, cornerPaint);

        canvas.drawRect(rect.right, rect.bottom  - cornerLendth,
                rect.right + cornerWidth, rect.bottom + cornerWidth, cornerPaint);

        canvas.drawRect(rect.right - cornerLendth, rect.bottom,
                rect.right + cornerWidth, rect.bottom + cornerWidth, cornerPaint);

        canvas.drawRect(rect.left - cornerWidth, rect.bottom,
                rect.left + cornerLendth, rect.bottom + cornerWidth, cornerPaint);

        canvas.drawRect(rect.left - cornerWidth, rect.bottom - cornerLendth,
                rect.left, rect.bottom + cornerWidth, cornerPaint);
    }
}
