package rs.lib.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import rs.lib.RsSystemContext;

/**
 * Finds the device's launch bar (the navigation bar with the back and home keys) from the display:
 * when the whole display is larger than the part that applications get, a bar takes the rest.
 */
public class LaunchBarSizeDetector {

    private static LaunchBarSizeDetector ourInstance;

    public static synchronized LaunchBarSizeDetector geti() {
        if (ourInstance == null) ourInstance = new LaunchBarSizeDetector(RsSystemContext.geti().getContext());
        return ourInstance;
    }

    private final int myPortraitHeight;

    private LaunchBarSizeDetector(Context context) {
        myPortraitHeight = detectPortraitHeight(context);
    }

    /**
     * The bar's height in portrait in pixels, or -1 when the device has no such bar.
     */
    public int getPortraitHeight() {
        return myPortraitHeight;
    }

    /**
     * True when the bar covers the bottom of the wallpaper with a solid band, as it does before
     * Android 4.4 (later systems draw it translucent over the wallpaper).
     */
    public boolean isHardCover() {
        return myPortraitHeight != -1 && Build.VERSION.SDK_INT < 19;
    }

    private static int detectPortraitHeight(Context context) {
        if (Build.VERSION.SDK_INT < 17) return -1;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        if (real.x == usable.x && real.y == usable.y) return -1;
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id != 0) return res.getDimensionPixelSize(id);
        // no system dimension: the portrait bar is the height that the display lacks upright
        return Math.max(real.y - usable.y, real.x - usable.x);
    }
}
