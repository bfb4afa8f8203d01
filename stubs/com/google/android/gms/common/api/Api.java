package com.google.android.gms.common.api;

/**
 * Stands in for a Play services API that a client is built with (e.g. location, App Indexing), which can't be had
 * here: its name.
 */
public class Api {
    private final String myName;

    public Api(String name) {
        myName = name;
    }

    @Override
    public String toString() {
        return myName;
    }
}
