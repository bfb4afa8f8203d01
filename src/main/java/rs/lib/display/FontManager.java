package rs.lib.display;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * The paints the stage's fonts are drawn with: Android's default typeface, anti-aliased, in
 * white (text takes its colour from its colour transform), one paint per size.
 */
public class FontManager {

    private final HashMap<Float, Paint> myPaints = new HashMap<Float, Paint>();

    public Paint requestPaint(float fontSize) {
        Float key = fontSize;
        Paint paint = myPaints.get(key);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(fontSize);
            paint.setColor(0xffffffff);
            myPaints.put(key, paint);
        }
        return paint;
    }

    public void dispose() {
        myPaints.clear();
    }
}
