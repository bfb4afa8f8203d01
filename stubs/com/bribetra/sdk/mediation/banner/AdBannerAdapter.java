package com.bribetra.sdk.mediation.banner;

import android.view.View;

import com.bribetra.sdk.mediation.Adapter;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: a banner of a network; getView is what the SDK puts on screen.
 */
public interface AdBannerAdapter extends Adapter {
    void setAdapterListener(AdapterListener listener);

    View getView();

    void pause();
}
