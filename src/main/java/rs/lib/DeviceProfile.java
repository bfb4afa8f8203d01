/*
 * Measures the device once in init() and publishes the results as static fields and getters:
 * display size, size range, density, dpi, UI density bucket, phone or tablet class, and touch
 * slop. init() must run before these are read; until then the fields keep their defaults. Debug
 * overrides in D replace the measured width, height and dpi when they are not -1. suggestUiDpiId
 * reads dpi, so init() sets dpi before choosing uiDpiId.
 */
package rs.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.util.RsAndroidUtil;

public class DeviceProfile {

   /**
    * These flags keep their defaults (phone, not tablet) until init() runs.
    */
   public static boolean isPhone = true;
   public static boolean isTablet = false;
   public static boolean isSmallTablet = false;
   public static boolean isTv = false;
   /**
    * Indicates if device has Xiaomi manufacturer
    */
   public static boolean deviceXiaomi;

   public static int dpi;
   public static final String SCREEN_PHONE = "phone";
   public static final String SCREEN_TABLET = "tablet";
   /**
    * Stays null until init() sets it to SCREEN_PHONE or SCREEN_TABLET.
    */
   public static String screenType;


   private static int ourDisplayWidth, ourDisplayHeight;

   /** Min screen size */
   private static Point ourSmallestScreenSize;

   /** Max screen size */
   private static Point ourLargestScreenSize;

   /**
    * NaN until init() copies the display metrics density.
    */
   public static float density = Float.NaN;

   /**
    * Parallel arrays indexed by the constants LDPI to XXXHDPI below, so UI_DPI_SCALES[XHDPI] is 1
    * and its name is "xhdpi".
    */
   public static final float UI_DPI_SCALES[] = { 0.25f, 0.5f, 0.75f, 1, 1.5f, 2 };
   public static final String UI_DPI_NAMES[] = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };
   public static final int LDPI = 0;
   public static final int MDPI = 1;
   public static final int HDPI = 2;
   public static final int XHDPI = 3;
   public static final int XXHDPI = 4;
   public static final int XXXHDPI = 5;

   public static int uiDpiId = HDPI;
   
   /**
    * Set from ViewConfiguration's scaled touch slop, in pixels.
    */
   public static int dragThreshold;

   public static void init(Context ctx) {
      Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      // Case-insensitive substring match on the manufacturer; a true result makes
      // canDetectConnectionForWidgetService return false.
      deviceXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;
      // Display.getWidth and getHeight give the size in the current orientation, so width and
      // height swap when the device rotates.
      ourDisplayWidth = display.getWidth();
      ourDisplayHeight = display.getHeight();

      if (D.SCREEN_WIDTH != -1) ourDisplayWidth = D.SCREEN_WIDTH;
      if (D.SCREEN_HEIGHT != -1) ourDisplayHeight = D.SCREEN_HEIGHT;

      int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

      isTv = RsAndroidUtil.isTv(ctx);
      // A Carformer manufacturer or a QRoi model counts as a tablet whatever its screen size
      // bucket.
      boolean carformerDetected = Build.MANUFACTURER.toLowerCase().indexOf("Carformer".toLowerCase()) != -1
               || Build.MODEL.toLowerCase().indexOf("QRoi".toLowerCase()) != -1;
      isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE || carformerDetected;
      // A small tablet is LARGE but below XLARGE, or a detected Carformer or QRoi device whose
      // screen is below XLARGE.
      isSmallTablet = isTablet && screenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE;

      DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

      // Both points start at the display size and keep it unless the JELLY_BEAN-or-newer call
      // below fills them, which is skipped when either screen override is set.
      ourSmallestScreenSize = new Point(ourDisplayWidth, ourDisplayHeight);
      ourLargestScreenSize = new Point(ourDisplayWidth, ourDisplayHeight);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && D.SCREEN_WIDTH == -1 && D.SCREEN_HEIGHT == -1) {
         getJellyBeanCurrentSizeRange(display, ourSmallestScreenSize, ourLargestScreenSize);
      }

      // Density 2.0 gives 320 dpi, which suggestUiDpiId maps to XHDPI with scale 1.
      dpi = (int)(dm.density * 160);
      if (D.DPI != -1) dpi = D.DPI;

      density = dm.density;
      if (D.debug) {}

      uiDpiId = suggestUiDpiId();
      if (D.debug) {}

      isPhone = !isTablet;

      screenType = isPhone ? SCREEN_PHONE : SCREEN_TABLET;
      ViewConfiguration vc = ViewConfiguration.get(ctx);
      dragThreshold = vc.getScaledTouchSlop();
   }

   @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
   private static void getJellyBeanCurrentSizeRange(Display display, Point smallestSize, Point largestSize) {
      display.getCurrentSizeRange(smallestSize, largestSize);
   }

   public static float getScaleForDpiId(int dpiId) {
      // Any id outside 0 to 5 yields a neutral scale of 1.
      return dpiId >= 0 && dpiId <= 5 ? UI_DPI_SCALES[dpiId] : 1f;
   }

   /**
    * Buckets by upper bounds 140, 180, 260, 340 and 500; for example, 480 dpi gives XXHDPI and 560
    * dpi gives XXXHDPI.
    */
   public static int suggestUiDpiId() {
      if (dpi <= 140) return LDPI;
      if (dpi <= 180) return MDPI;
      if (dpi <= 260) return HDPI;
      if (dpi <= 340) return XHDPI;
      if (dpi <= 500) return XXHDPI;
      return XXXHDPI;
   }

   /**
    * Returns the longer side whatever the orientation.
    */
   public static int getMaxDisplayWidth() {
      return Math.max(ourDisplayWidth, ourDisplayHeight);
   }

   public static int getMinDisplayLength() {
      return Math.min(ourDisplayWidth, ourDisplayHeight);
   }

   public static int getDisplayWidth() {
      return ourDisplayWidth;
   }

   public static int getDisplayHeight() {
      return ourDisplayHeight;
   }

   /**
    * Returns the smallest screen size, as reported by the display's current size range.
    */
   public static Point getSmallestScreenSize() {
      return ourSmallestScreenSize;
   }

   /**
    * Returns the largest screen size, as reported by the display's current size range.
    */
   public static Point getLargestScreenSize() {
      return ourLargestScreenSize;
   }

   public static boolean canDetectConnectionForWidgetService() {
      return !deviceXiaomi;
   }
}
