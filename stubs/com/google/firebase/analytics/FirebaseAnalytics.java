package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for Firebase Analytics, which can't be had here: it records the events it is given (logEvent, or a by
 * its short name), with their parameters, and sends them nowhere.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics ourInstance;

    /**
     * The events logged, oldest first: the name and a copy of the parameters.
     */
    public final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (ourInstance == null) ourInstance = new FirebaseAnalytics();
        return ourInstance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
    }

    public void a(String name, Bundle params) {
        logEvent(name, params);
    }
}
