package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stands in for Play services' location services (LocationServices, called by its short name d), which can't be had
 * here: a, the API a client is built with; b, the fused location provider.
 */
public class d {
    public static final Api a = new Api("LocationServices.API");
    public static final FusedLocationProviderApi b = new FusedLocationProviderApi();
}
