package com.google.android.gms.ads;

/**
 * Stands in for Google's ad listener (Google Mobile Ads, part of Play services), which can't be had here: what an
 * ad (AdView, InterstitialAd) reports. A listener hears only what it overrides; the rest is let go.
 */
public abstract class AdListener {
    public void onAdLoaded() {
        // not heard
    }

    /**
     * errorCode: one of AdRequest's ERROR_CODE_*.
     */
    public void onAdFailedToLoad(int errorCode) {
        // not heard
    }

    /**
     * The ad was tapped (a banner) or shown (an interstitial).
     */
    public void onAdOpened() {
        // not heard
    }

    public void onAdLeftApplication() {
        // not heard
    }

    public void onAdClosed() {
        // not heard
    }
}
