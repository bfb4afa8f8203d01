/*
 * Wraps a Google InterstitialAd for the mediation layer. The parent sets the activity at creation,
 * and parseSettings must then supply the ad unit id before load. load builds the same family and
 * child-directed request as the banner, using the parent's AdMobSettings. Load outcomes go through
 * a LoadEventRelay to the LoadListener, while opened, closed and left-application events go
 * straight to the InterstitialListener. checkPermissions inspects the activity's manifest for the
 * permissions, meta-data and AdActivity declaration this ad depends on.
 */
package com.bribetra.sdk.mediation.admob;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.bribetra.sdk.common.exception.MissingSettingsException;
import com.bribetra.sdk.common.exception.PermissionException;
import com.bribetra.sdk.common.exception.SettingsException;
import com.bribetra.sdk.mediation.AdSettings;
import com.bribetra.sdk.mediation.LoadListener;
import com.bribetra.sdk.mediation.Mediation;
import com.bribetra.sdk.mediation.MediationRequest;
import com.bribetra.sdk.mediation.interstitial.AdInterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialListener;
import com.bribetra.sdk.util.manifest.PermissionChecker;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import org.json.JSONObject;

public final class InterstitialAdapter implements AdInterstitialAdapter {

    private AdMobMediationAdapter parent;
    /**
     * The interstitial is created with this activity and checkPermissions inspects it, so
     * setActivity must come before both.
     */
    Activity activity = null;
    /**
     * Stored as BannerSettings because only the "aui" ad unit id is needed here.
     */
    private BannerSettings settings = null;

    private InterstitialAd interstitial = null;
    private AdRequest request = null;

    /**
     * Built around this adapter so that load failures are reported against it. setEventListener
     * supplies its listener.
     */
    LoadEventRelay relay = new LoadEventRelay(this);
    InterstitialListener listener = null;

    public InterstitialAdapter(AdMobMediationAdapter parent) {
        this.parent = parent;
    }

    @Override
    public final AdSettings getSettings() {
        return this.settings;
    }

    @Override
    public final void setAdapterListener(InterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setEventListener(LoadListener listener) {
        this.relay.listener = listener;
    }

    /**
     * The mediation request is ignored; load builds its own request from the parent's settings.
     */
    @Override
    public final void setRequest(MediationRequest adRequest) {
        // Rien à faire
    }

    @Override
    public final void load() {
        // Each load replaces any earlier interstitial. The listener is attached before loadAd so
        // that callbacks reach the relay.
        this.interstitial = new InterstitialAd(this.activity);
        this.interstitial.setAdUnitId(this.settings.adUnitId);
        this.interstitial.setAdListener(this.adListener);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The parent must be configured before load, because both Boolean flags are read from its
        // settings at this point. designedForFamilies adds an extras bundle for AdMobAdapter, just
        // as in the banner.
        if (this.parent.settings.designedForFamilies) {
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            adRequestBuilder = adRequestBuilder.a(AdMobAdapter.class, extras)
                    .b(true);
        }
        if (this.parent.settings.childDirectedTreatment) {
            adRequestBuilder = adRequestBuilder.a(true);
        }
        this.request = adRequestBuilder.a();
        this.interstitial.loadAd(this.request);
    }

    /**
     * Unlike the banner, no loaded flag is kept here; isReady asks the ad object instead. Each
     * display event checks for null because setAdapterListener may never have been called.
     */
    private final AdListener adListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            InterstitialAdapter.this.relay.notifyFailed(errorCode);
        }

        @Override
        public void onAdLoaded() {
            InterstitialAdapter.this.relay.notifyLoaded();
        }

        @Override
        public void onAdLeftApplication() {
            if (InterstitialAdapter.this.listener != null) {
                InterstitialAdapter.this.listener.onAdLeftApplication(InterstitialAdapter.this);
            }
        }

        @Override
        public void onAdOpened() {
            if (InterstitialAdapter.this.listener != null) {
                InterstitialAdapter.this.listener.onAdOpened();
            }
        }

        @Override
        public void onAdClosed() {
            if (InterstitialAdapter.this.listener != null) {
                InterstitialAdapter.this.listener.onAdClosed(InterstitialAdapter.this);
            }
        }

    };

    /**
     * load must have run first, since interstitial is null before load and after destroy.
     */
    @Override
    public final void show() {
        this.interstitial.b();
    }

    /**
     * Returns false before the first load and after destroy; otherwise it returns the ad object's
     * a() result.
     */
    @Override
    public final boolean isReady() {
        return this.interstitial != null && this.interstitial.a();
    }

    @Override
    public final Mediation getAdapter() {
        return this.parent;
    }

    @Override
    public final boolean canRetry(int attemptNumber) {
        return false;
    }

    @Override
    public final void destroy() {
        // Only the ad reference is dropped; the activity, the listeners and the last request stay
        // in place.
        this.interstitial = null;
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

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Checks the INTERNET and ACCESS_NETWORK_STATE permissions, the Play services version
     * meta-data and the AdActivity declaration, then calls validate last.
     */
    @Override
    public final void checkPermissions() throws PermissionException {
        PermissionChecker pChecker = new PermissionChecker(this.parent.getName(), this.activity);

        pChecker.checkPermission(Manifest.permission.INTERNET);
        pChecker.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);

        // On vérifie que la méta donnée "com.google.android.gms.version" est bien présente dans
        // AndroidManifest.xml
        if (pChecker.applicationInfo != null) {
            // metaData is null when the manifest declares none.
            Bundle md = pChecker.applicationInfo.metaData;
            // The report is added when the bundle is absent or lacks the key. The whole check is
            // skipped when the checker found no applicationInfo.
            if (md == null || !md.containsKey("com.google.android.gms.version")) {
                PermissionChecker.Report report = new PermissionChecker.Report();

                report.setProblem(
                        "Missing meta-data '%s'",
                        "com.google.android.gms.version"
                );
                report.addSolution(
                        "Add <meta-data android:name=\"%s\" android:value=... /> in <application> of you AndroidManifest.xml",
                        "com.google.android.gms.version"
                );
                report.addSolution("Check the online documentation to know the value you must configure.");
                pChecker.addReport(report);
            }
        }

        // The AdActivity declaration is expected to handle the listed configuration changes itself
        // and to use the translucent system theme.
        HashMap<String, String> attrs = new HashMap<String, String>();

        attrs.put("android:configChanges", "keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize");
        attrs.put("android:theme", "@android:style/Theme.Translucent");
        pChecker.checkActivity("com.google.android.gms.ads.AdActivity", attrs);

        // Runs only after every check above has had the chance to add its report.
        pChecker.validate();
    }

}
