package com.google.android.gms.common;

import android.content.Context;

/**
 * Stands in for Play services' availability check (GoogleApiAvailability, called by its short name b_2), which can't
 * be had here. The stand-ins of the services the code uses are always there, so it answers available.
 */
public class b_2 {
    private static final b_2 ourInstance = new b_2();

    public static b_2 a() {
        return ourInstance;
    }

    /**
     * The services' state for the context: ConnectionResult.SUCCESS.
     */
    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
