package rs.lib.net;

import android.net.Uri;

import b.aa;
import b.v;
import b.y;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import rs.lib.D;

public class OkHttpUtil {

    public static final String LOG_TAG = "OkHttpUtil";

    /**
     * Blocking fetch on the calling thread; returns the response body stream only for a successful
     * response, otherwise null, including after a malformed URL or IO failure.
     */
    public static InputStream fromOKHttp(Uri uri) {
        InputStream stream = null;
        log("fromOKHttp: uri=%s", uri);
        try {

            // Shares the client configured once in URLLoader, so the same ten second limits apply
            // here.
            v client = URLLoader.getOurClient();
            URL url = new URL(uri.toString());

            y okRequest = new y.a_2().a(url).c();

            aa okResponse = client.a(okRequest).a();
            if (okResponse == null) {
                log("fromOKHttp: response null");
            } else if (!okResponse.c()) {
                log("fromOKHttp: response code=%d, success=%b", okResponse.b(), okResponse.c());
            } else {
                // The caller owns the returned stream and must close it.
                stream = okResponse.f().c();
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
