package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stands in for App Indexing's app URI (AndroidAppUri, called by its short name b_2), which can't be had here:
 * a(uri) reads an "android-app://PACKAGE/..." URI, b() gives its package.
 */
public class b_2 {
    private final Uri myUri;

    private b_2(Uri uri) {
        myUri = uri;
    }

    public static b_2 a(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an android-app URI: " + uri);
        }
        return new b_2(uri);
    }

    public String b() {
        return myUri.getHost();
    }
}
