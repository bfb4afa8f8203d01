package com.bribetra.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.common.exception.ConfigurationException;
import com.bribetra.sdk.mediation.banner.AdBannerAdapter;
import com.bribetra.sdk.mediation.interstitial.AdInterstitialAdapter;
import com.bribetra.sdk.model.banner.BannerSize;

import org.json.JSONObject;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: an ad network plugged into the mediation. The SDK configures it
 * with the network's settings (configure, which initializes it), then makes its banners and interstitials.
 */
public interface Mediation {
    AdBannerAdapter createBanner(Context context, BannerSize size, boolean adFlag);

    AdInterstitialAdapter createInterstitial(Activity activity);

    void initialize(Context context);

    void configure(Context context, JSONObject settings) throws ConfigurationException;

    boolean isConfigured();

    boolean isSupported();

    MediationSettings getSettings();

    String getName();

    String getVersion(Context context);
}
