package net.hockeyapp.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: its update check for beta builds, a(activity, appId). There is
 * no update server here: it records the app ids it was asked about, and finds no update.
 */
public class k {
    /**
     * The app ids of the checks, oldest first.
     */
    public static final List<String> checks = Collections.synchronizedList(new ArrayList<String>());

    public static void a(Activity activity, String appId) {
        checks.add(appId);
    }
}
