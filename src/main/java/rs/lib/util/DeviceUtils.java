package rs.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Android based device helpers
 * 
 */
public class DeviceUtils {
	public static final int TABLET_SMALLEST_WIDTH_DP = 600;

	/**
	 * Returns device display size in pixels. Before API 13 the display metrics are used.
	 */
	public static int[] getDisplaySize(Activity activity) {
		// Index 0 holds the width and index 1 the height, in pixels.
		int[] result = new int[2];
		DisplayMetrics display = new DisplayMetrics();
		Point size = new Point();
		Display d = activity.getWindowManager().getDefaultDisplay();
		d.getMetrics(display);
		// From API 17 the real size includes system decoration such as the navigation bar; the API
		// 13 branch reports only the usable area.
		if (Build.VERSION.SDK_INT >= 17) { // 17 == 4.2 JELLY BEAN MR1,
			// 13 == HONEYCOMB MR2
			d.getRealSize(size);
			result[0] = size.x;
			result[1] = size.y;
		} else if (Build.VERSION.SDK_INT >= 13) {
			d.getSize(size);
			result[0] = size.x;
			result[1] = size.y;
		} else {
			result[0] = display.widthPixels;
			result[1] = display.heightPixels;
		}
		return result;
	}
	
	/**
	 * Returns the smallest width in display dp.
	 */
	public static int getSmallestWidth(Context ctx) {
		Resources res = ctx.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// width
		float widthDpi = (float) metrics.widthPixels / metrics.density;
		float heightDpi = (float) metrics.heightPixels / metrics.density;
		// The smaller side is taken so the result does not change with orientation, and the cast
		// truncates.
		return (int)Math.min(heightDpi, widthDpi);
	}

	/** Checks for a large screen */
	public static boolean isTable(Context ctx) {
		return getSmallestWidth(ctx) >= TABLET_SMALLEST_WIDTH_DP;
	}
	
}
