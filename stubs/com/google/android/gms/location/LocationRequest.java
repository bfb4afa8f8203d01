package com.google.android.gms.location;

/**
 * Stands in for Play services' location request, which can't be had here: a() makes one; a(int) sets the priority
 * (100 high accuracy, 102 balanced power), a(long) the interval in ms, b(long) the fastest interval in ms, a(float)
 * the smallest displacement in metres.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int myPriority = 102;
    long myIntervalMs = 3600000;
    long myFastestIntervalMs = 600000;
    float mySmallestDisplacementMeters = 0;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest a(int priority) {
        myPriority = priority;
        return this;
    }

    public LocationRequest a(long intervalMs) {
        myIntervalMs = intervalMs;
        return this;
    }

    public LocationRequest b(long fastestIntervalMs) {
        myFastestIntervalMs = fastestIntervalMs;
        return this;
    }

    public LocationRequest a(float smallestDisplacementMeters) {
        mySmallestDisplacementMeters = smallestDisplacementMeters;
        return this;
    }
}
