/*
 * Wraps a Google AdView as a mediation banner. parseSettings must run before load, because load
 * reads the ad unit id from BannerSettings and the family and child-directed flags from the
 * parent's AdMobSettings. Load results from the AdView listener are forwarded through a
 * LoadEventRelay to the registered LoadListener. Leaving the app is reported to the
 * AdapterListener along with the adFlag given at construction, and the banner counts as ready only
 * after the load callback sets loaded.
 */
package com.bribetra.sdk.mediation.admob;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bribetra.sdk.common.exception.MissingSettingsException;
import com.bribetra.sdk.common.exception.SettingsException;
import com.bribetra.sdk.common.exception.UnsupportedSizeException;
import com.bribetra.sdk.model.banner.BannerSize;
import com.bribetra.sdk.mediation.AdSettings;
import com.bribetra.sdk.mediation.LoadListener;
import com.bribetra.sdk.mediation.Mediation;
import com.bribetra.sdk.mediation.MediationRequest;
import com.bribetra.sdk.mediation.banner.AdBannerAdapter;
import com.bribetra.sdk.mediation.banner.AdapterListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;

public final class BannerAdapter implements AdBannerAdapter {

    private AdMobMediationAdapter parent = null;
    private Context context = null;
    private BannerSize size = null;
    private BannerSettings settings = null;

    private AdView adView = null;
    /**
     * Set only by onAdLoaded and never cleared in this class. After destroy, isReady turns false
     * only because adView becomes null.
     */
    boolean loaded = false;
    /**
     * Built around this adapter so that failures are reported against this banner. Its listener is
     * filled in later by setEventListener.
     */
    LoadEventRelay relay = new LoadEventRelay(this);
    AdapterListener listener = null;
    /**
     * Stored only to be handed back unchanged in onAdLeftApplication.
     */
    boolean adFlag = false;

    public BannerAdapter(
            AdMobMediationAdapter parent,
            Context context,
            BannerSize size,
            boolean adFlag
    ) {
        this.parent = parent;
        this.context = context;
        this.size = size;
        this.adFlag = adFlag;
    }

    @Override
    public final AdSettings getSettings() {
        return this.settings;
    }

    @Override
    public final void setAdapterListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setEventListener(LoadListener listener) {
        this.relay.listener = listener;
    }

    /**
     * The mediation request is ignored; load builds the ad request from the parent's settings
     * instead.
     */
    @Override
    public final void setRequest(MediationRequest adRequest) {
    }

    @Override
    public final void load() throws UnsupportedSizeException {
        // Each load builds a fresh AdView bound to the construction context. settings must already
        // hold a parsed BannerSettings here.
        this.adView = new AdView(this.context);
        this.adView.setAdUnitId(this.settings.adUnitId);

        // This default is overwritten by every listed case. Any other BannerSize throws
        // UnsupportedSizeException after the AdView has already been created; for example,
        // BANNER_300x250 maps to MEDIUM_RECTANGLE.
        AdSize adSize = AdSize.SMART_BANNER;

        switch (this.size) {
            case BANNER_AUTO:
                adSize = AdSize.SMART_BANNER;
                break;
            case BANNER_320x50:
                adSize = AdSize.BANNER;
                break;
            case BANNER_300x250:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case BANNER_728x90:
                adSize = AdSize.LEADERBOARD;
                break;
            default:
                throw new UnsupportedSizeException(this, this.size);
        }

        this.adView.setAdSize(adSize);

        // The listener is attached before loadAd so that load callbacks reach the relay.
        this.adView.setAdListener(this.adListener);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Both flags are Booleans read from the parent at load time, so the parent must already be
        // configured. When designedForFamilies is set, an extras bundle with
        // "is_designed_for_families" true is attached for AdMobAdapter.
        if (this.parent.settings.designedForFamilies) {
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            adRequestBuilder = adRequestBuilder.a(AdMobAdapter.class, extras)
                    .b(true);
        }
        if (this.parent.settings.childDirectedTreatment) {
            adRequestBuilder = adRequestBuilder.a(true);
        }
        AdRequest adRequest = adRequestBuilder.a();

        this.adView.loadAd(adRequest);
    }

    /**
     * onAdLoaded marks the banner loaded before notifying, so a listener that calls isReady from
     * its callback sees true. Failures pass the raw AdMob code on to the relay for mapping.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            BannerAdapter.this.relay.notifyFailed(errorCode);
        }

        @Override
        public void onAdLoaded() {
            BannerAdapter.this.loaded = true;
            BannerAdapter.this.relay.notifyLoaded();
        }

        @Override
        public void onAdLeftApplication() {
            if (BannerAdapter.this.listener != null) {
                BannerAdapter.this.listener.onAdLeftApplication(BannerAdapter.this, adFlag);
            }
        }

    };

    @Override
    public final boolean isReady() {
        return this.adView != null && this.loaded;
    }

    @Override
    public final Mediation getAdapter() {
        return this.parent;
    }

    @Override
    public final View getView() {
        return this.adView;
    }

    /**
     * Retries are refused for every attempt number.
     */
    @Override
    public final boolean canRetry(int attemptNumber) {
        return false;
    }

    @Override
    public final void pause() {
        // On ne fait rien.
    }

    /**
     * Afterwards getView returns null and isReady returns false.
     */
    @Override
    public final void destroy() {
        if (this.adView != null) {
            this.adView.c();
        }
        this.adView = null;
        this.context = null;
    }

    /**
     * A null block raises MissingSettingsException named after the parent network. Otherwise
     * BannerSettings requires the "aui" string.
     */
    @Override
    public final void parseSettings(JSONObject settings) throws SettingsException {
        if (settings == null) {
            throw new MissingSettingsException(this.parent.getName());
        }
        this.settings = new BannerSettings(settings);
    }

}
