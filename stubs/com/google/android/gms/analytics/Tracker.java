package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stands in for Google Analytics' tracker (Play services) under its full name; the code calls it by this name and by
 * the short one, d, which records the hits.
 */
public class Tracker extends d {

    public void setScreenName(String screenName) {
        a(screenName);
    }

    public void send(Map<String, String> hit) {
        a(hit);
    }
}
