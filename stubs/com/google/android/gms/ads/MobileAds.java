package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stands in for Google's ads setup (Google Mobile Ads), which can't be had here: it records what it is given.
 */
public class MobileAds {
    /**
     * The application id given to initialize; null before.
     */
    public static volatile String appId;
    public static volatile boolean isAppMuted = false;
    public static volatile float appVolume = 1.0f;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }

    public static void setAppMuted(boolean muted) {
        isAppMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }
}
