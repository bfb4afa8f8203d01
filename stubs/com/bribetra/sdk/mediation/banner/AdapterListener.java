package com.bribetra.sdk.mediation.banner;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: what a banner tells the SDK besides its load: a tap that left
 * the app, with the flag the banner was made with.
 */
public interface AdapterListener {
    void onAdLeftApplication(AdBannerAdapter adapter, boolean adFlag);
}
