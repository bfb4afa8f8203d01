package com.google.ads.mediation.admob;

/**
 * Stands in for AdMob's own network adapter class (Google Mobile Ads), which can't be had here: a request's extras
 * for AdMob are filed under this class (AdRequest.Builder.a(AdMobAdapter.class, extras)); nothing else uses it.
 */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
