package net.hockeyapp.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: its crash manager, a(activity, appId), which sends the reports of
 * earlier crashes. There is no report server here: it records the app ids it was registered with.
 */
public class b_2 {
    /**
     * The app ids registered, oldest first.
     */
    public static final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());

    public static void a(Activity activity, String appId) {
        registrations.add(appId);
    }
}
