package com.bribetra.sdk.mediation;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: what an ad's load comes to.
 */
public interface LoadListener {
    void onAdLoaded();

    void onAdLoadFailed(MediationError error);
}
