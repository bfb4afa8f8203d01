/*
 * Opens an InputStream for a Uri by choosing the source from its scheme: the content resolver, an
 * HTTP fetch through OkHttpUtil, or a plain file path. getInputStreamSilent wraps the same call
 * and turns an IOException into a null result.
 */
package yo.lib.skyeraser.core.utils;

import android.app.Activity;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.net.OkHttpUtil;

import yo.lib.skyeraser.utils.Logger;

public class InputStreamHelper {
    public static final String LOG_TAG = "InputStreamHelper";

    public static InputStream getInputStream(Activity activity, Uri uri) throws FileNotFoundException {
        // A Uri without a scheme, such as a bare path like /sdcard/a.jpg, is read as a local file.
        if(uri.getScheme() == null) {
            Logger.v(LOG_TAG, "getInputStream: uri scheme null!!!");
            return new FileInputStream(uri.getPath());
        }
        InputStream result;
        switch (uri.getScheme()) {
            case "content":
                result = activity.getContentResolver().openInputStream(uri);
                break;
            case "http":
            case "https":
                result = OkHttpUtil.fromOKHttp(uri);
                break;
            case "yowindow":
            // Both schemes open the file named by the Uri's path part.
            case "file":
                result = new FileInputStream(uri.getPath());
                break;
            default:
                Logger.v(LOG_TAG, "getInputStream: unsupported scheme %s", uri.getScheme());
                // An unknown scheme yields null rather than an exception, so callers must check
                // the result.
                result = null;
                break;
        }

        return result;
    }

    public static InputStream getInputStreamSilent(Activity activity, Uri uri) {
        InputStream result;
        try {
            result = getInputStream(activity, uri);
        } catch (IOException e) {
            Logger.v(LOG_TAG, "getInputStream: problem opening stream %s", e);
            result = null;
        }
        return result;
    }
}
