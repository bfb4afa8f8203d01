package net.hockeyapp.android;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: its usage tracking, called by short names: a(activity) when
 * an activity shows, b(activity) when it goes. It records the time used and sends it nowhere.
 */
public class h {
    /**
     * The time the app was used, in ms, summed over each a() to its b().
     */
    public static long usageMs = 0;
    private static Activity ourActivity;
    private static long ourStartMs;

    public static synchronized void a(Activity activity) {
        ourActivity = activity;
        ourStartMs = SystemClock.elapsedRealtime();
    }

    public static synchronized void b(Activity activity) {
        if (ourActivity != activity) return;
        usageMs += SystemClock.elapsedRealtime() - ourStartMs;
        ourActivity = null;
    }
}
