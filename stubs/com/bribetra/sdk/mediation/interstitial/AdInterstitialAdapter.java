package com.bribetra.sdk.mediation.interstitial;

import android.app.Activity;

import com.bribetra.sdk.common.exception.PermissionException;
import com.bribetra.sdk.mediation.Adapter;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: an interstitial of a network, shown over the activity it is
 * given; checkPermissions tells what the app's manifest lacks for it.
 */
public interface AdInterstitialAdapter extends Adapter {
    void setAdapterListener(InterstitialListener listener);

    /**
     * An interstitial has no size to refuse.
     */
    @Override
    void load();

    void show();

    void setActivity(Activity activity);

    void checkPermissions() throws PermissionException;
}
