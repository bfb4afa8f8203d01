package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.common.api.c_2;

import java.util.HashMap;

/**
 * Stands in for Play services' fused location provider, which can't be had here: it hands on what Android's
 * LocationManager has. a(client) gives the newest last known location of its providers; a(client, request, listener)
 * passes that location, then the providers' updates, to the listener on the main thread, the GPS among them for a high
 * accuracy request only, at most as often as the request's shorter interval; a(client, listener) stops them. The
 * first two throw a SecurityException without a location permission, as Play services does. The client must be
 * connected and built with LocationServices' API (d.a).
 */
public class FusedLocationProviderApi {
    private final HashMap<com.google.android.gms.location.c_2, LocationListener> myListeners = new HashMap<com.google.android.gms.location.c_2, LocationListener>();

    public Location a(c_2 client) {
        Context context = checkClient(client);
        if (!isPermitted(context)) throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public void a(c_2 client, LocationRequest request, final com.google.android.gms.location.c_2 listener) {
        Context context = checkClient(client);
        if (!isPermitted(context)) throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        a(client, listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            if (LocationManager.GPS_PROVIDER.equals(provider) && request.myPriority != LocationRequest.PRIORITY_HIGH_ACCURACY) continue;
            manager.requestLocationUpdates(provider, Math.min(request.myIntervalMs, request.myFastestIntervalMs), request.mySmallestDisplacementMeters, androidListener, Looper.getMainLooper());
        }
        myListeners.put(listener, androidListener);
        // the first update is the newest fix there is, as Play services hands it at once
        final Location last = a(client);
        if (last != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (myListeners.get(listener) == androidListener) listener.onLocationChanged(last);
            }
        });
    }

    public void a(c_2 client, com.google.android.gms.location.c_2 listener) {
        Context context = checkClient(client);
        LocationListener androidListener = myListeners.remove(listener);
        if (androidListener == null) return;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(androidListener);
    }

    private static Context checkClient(c_2 client) {
        if (!client.hasConnectedApi(d.a)) throw new IllegalStateException("GoogleApiClient is not connected yet or lacks LocationServices.API");
        return client.getContext();
    }

    private static boolean isPermitted(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
