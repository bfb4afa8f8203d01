package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Google Analytics' tracker (Play services, called by its short name "d"), which can't be had here.
 * It records the hits it is given, each with the screen name set at the time, and sends them nowhere.
 */
public class d {
    /**
     * The hits sent, oldest first.
     */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile String myScreenName;

    /**
     * Sets the screen name that the following hits carry.
     */
    public void a(String screenName) {
        myScreenName = screenName;
    }

    /**
     * Sends a hit made by a builder (b_2).
     */
    public void a(Map<String, String> hit) {
        Map<String, String> record = new HashMap<String, String>(hit);
        if (myScreenName != null) record.put("&cd", myScreenName);
        hits.add(record);
    }
}
