package com.google.android.gms.location;

import android.location.Location;

/**
 * Stands in for Play services' location listener (LocationListener, called by its short name c_2), which can't be had
 * here.
 */
public interface c_2 {
    void onLocationChanged(Location location);
}
