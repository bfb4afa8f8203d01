/*
 * Runs in the background to read the content length a URL connection reports, stores it when the
 * task completes, and then calls one of two callbacks on the inherited field b: b.a(this) when the
 * length is positive, or b.a(this, false) when it is not. The stored length can be read afterwards
 * through getContentLength.
 */
package net.hockeyapp.android.c;

import android.content.Context;

import java.net.URL;
import java.net.URLConnection;

import net.hockeyapp.android.a.a_2;

public class ContentLengthTask extends c_2{

    private long contentLength;
    
    public ContentLengthTask(Context context, String urlString, final a_2 listener) {
        super(context, urlString, listener);
    }
    
    @Override
    protected Long doInBackground(Void... args) {
        // Stays 0 when building the URL or opening the connection throws, so any failure reaches
        // onPostExecute as a non-positive length.
        long length = 0;
        try {
            URLConnection connection = a(new URL(b()), 6);
            
            // URLConnection.getContentLength returns -1 when the length is unknown, which also
            // takes the else branch in onPostExecute.
            length = connection.getContentLength();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
        
    }

    @Override
    protected void onProgressUpdate(Integer... args) {
      // dummy does nothing
    }

    @Override
    protected void onPostExecute(Long result) {
        contentLength = result;
        if (contentLength > 0) {
            b.a(this);
        }
        else {
            b.a(this, false);
        }
    }
    
    public long getContentLength() {
        return contentLength;
    }

}
