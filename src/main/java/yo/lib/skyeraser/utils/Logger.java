/*
 * Writes verbose and error messages to the Android log under one shared tag, prefixing each
 * message with the caller's own tag. The public static switch silences both methods at once.
 */
package yo.lib.skyeraser.utils;

import android.util.Log;

import java.util.Locale;

public class Logger {
    private static final String LOG_TAG = "SkyEraser";
    private static final String MESSAGE_PREFIX = "[%s]: ";
    /**
     * Mutable from anywhere; when false, v and e do nothing.
     */
    public static boolean sIsEnabled = true;

    public static void v(String tag, String format, Object... args) {
        if (sIsEnabled) {
            // For example, v("FileUtils", "saveToFile: %s", "a.png") logs "[FileUtils]:
            // saveToFile: a.png". Locale.US keeps number formatting the same on every device.
            Log.v(LOG_TAG, String.format(MESSAGE_PREFIX, tag) + String.format(Locale.US, format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (sIsEnabled) {
            Log.e(LOG_TAG, String.format(MESSAGE_PREFIX, tag) + String.format(Locale.US, format, args));
        }
    }
}
