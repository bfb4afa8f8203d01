/*
 * Checks whether the running app is the sample package and stores or reads a single string in
 * private shared preferences. The stored string is the last opened landscape.
 */
package yo.lib.skyeraser.utils;

import android.content.Context;

public class SkyEraserUtils {

    private static final String DEBUG_PREFERENCES = "sky_eraser_debug_preferences";
    private static final String KEY_LAST_LANDSCAPE = "last_landscape";

    public static boolean isSkyEraserApplication(Context context) {
        // Compares the package name to a fixed one, ignoring case.
        return context.getPackageName().equalsIgnoreCase("yo.skyeraser.sample");
    }

    public static void setLastOpenedLandscape(Context context, String content) {
        // apply() saves asynchronously; a later getLastOpenedLandscape in the same process sees
        // the new value.
        context.getSharedPreferences(DEBUG_PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LAST_LANDSCAPE, content).apply();
    }

    public static String getLastOpenedLandscape(Context context) {
        // Returns null when nothing has been stored yet.
        return context.getSharedPreferences(DEBUG_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LAST_LANDSCAPE, null);
    }
}
