package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stands in for App Indexing's action (Action, called by its short name a_2), which can't be had here: a(type, title,
 * webUrl, appUri) makes one, e.g. a view of a page that the app and the web show.
 */
public class a_2 {
    public final String type;
    public final String title;
    public final Uri webUrl;
    public final Uri appUri;

    private a_2(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static a_2 a(String type, String title, Uri webUrl, Uri appUri) {
        return new a_2(type, title, webUrl, appUri);
    }
}
