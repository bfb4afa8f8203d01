/*
 * Performs a blocking HTTP GET for a Uri with the client shared from URLLoader and returns the raw
 * body stream, or null on any failure. Errors are logged rather than thrown, so callers only need
 * to check for null.
 */
package rs.lib.net;

import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.D;

public class OkHttpUtil {

    public static final String LOG_TAG = "OkHttpUtil";

    /**
     * Blocks the calling thread until the response arrives. On success the caller owns the
     * returned stream, and closing it releases the response. A response with a failing status is
     * closed here before null is returned.
     */
    public static InputStream fromOKHttp(Uri uri) {
        InputStream stream = null;
        log("fromOKHttp: uri=%s", uri);
        try {

            OkHttpClient client = URLLoader.getOurClient();
            URL url = new URL(uri.toString());

            Request okRequest = new Request.Builder().url(url).build();

            Response okResponse = client.newCall(okRequest).execute();
            if (okResponse == null) {
                log("fromOKHttp: response null");
            } else if (!okResponse.isSuccessful()) {
                log("fromOKHttp: response code=%d, success=%b", okResponse.code(), okResponse.isSuccessful());
                okResponse.close();
            } else {
                stream = okResponse.body().byteStream();
            }

        } catch (MalformedURLException e) {
            D.severe(e);
        } catch (IOException e) {
            D.severe(e);
        }

        return stream;
    }

    private static void log(String msg, Object... args) {
        D.p(String.format("OkHttpUtil: " + msg, args));
    }


}
