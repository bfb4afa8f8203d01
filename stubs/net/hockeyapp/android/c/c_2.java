package net.hockeyapp.android.c;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.hockeyapp.android.a.a_2;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: the base of its download tasks, for a URL (b()), reporting to a
 * listener (field b). a(url, redirects) opens a connection to the URL, following at most that many redirects (also
 * from http to https, which Java doesn't follow by itself).
 */
public abstract class c_2 extends AsyncTask<Void, Integer, Long> {
    protected a_2 b;
    private final String myUrl;

    /**
     * context: where a download would be kept; the tasks here keep nothing.
     */
    public c_2(Context context, String url, a_2 listener) {
        myUrl = url;
        b = listener;
    }

    protected URLConnection a(URL url, int remainingRedirects) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        int code = connection.getResponseCode();
        boolean isRedirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
        if (!isRedirect || remainingRedirects == 0) return connection;
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) throw new IOException("Redirect without a location: " + url);
        return a(new URL(url, location), remainingRedirects - 1);
    }

    public String b() {
        return myUrl;
    }
}
