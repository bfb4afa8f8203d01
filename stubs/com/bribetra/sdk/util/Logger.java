package com.bribetra.sdk.util;

import android.util.Log;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: its log.
 */
public class Logger {
    private static final String TAG = "Mediation";

    public static void error(String where, Throwable error) {
        Log.e(TAG, where, error);
    }
}
