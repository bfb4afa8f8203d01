/*
 * Builds the Paint objects for the editor: a half-transparent gray fill for dimming, a stroked
 * border with a given width and color, and a solid corner fill. Each call returns a new Paint.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public final class PaintFactory {

    private PaintFactory() {
    }

    public static Paint createGrayDimPaint() {
        Paint res = new Paint();
        res.setColor(Color.GRAY);
        // The alpha is set after setColor because setColor replaces the alpha as well.
        res.setAlpha(128);
        res.setStyle(Style.FILL_AND_STROKE);
        return res;
    }

    public static Paint createBorderPaint(int borderWidth, int color) {
        Paint borderPaint = new Paint();
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Style.STROKE);
        return borderPaint;
    }

    public static Paint createCornerPaint(int color) {
        Paint cornerPaint;
        cornerPaint = new Paint();
        cornerPaint.setColor(color);
        cornerPaint.setStyle(Style.FILL);
        return cornerPaint;
    }

}
