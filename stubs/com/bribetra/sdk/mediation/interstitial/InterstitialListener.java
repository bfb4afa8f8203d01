package com.bribetra.sdk.mediation.interstitial;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: what an interstitial tells the SDK besides its load.
 */
public interface InterstitialListener {
    void onAdLeftApplication(AdInterstitialAdapter adapter);

    void onAdOpened();

    void onAdClosed(AdInterstitialAdapter adapter);
}
