package yo.lib.radar.utils;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {

    /**
     * Rounded to whole pixels: 5 dp at density 2.625 gives 13.
     */
    public static int convertDipToPixels(Context context, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }
}
