/*
 * Connects the AdMob network to the mediation layer. configure parses a JSON block into
 * AdMobSettings and then initializes the Mobile Ads SDK. The banner and interstitial adapters
 * built here read those settings back through the package-visible settings field when they load.
 * The Play services version comes from the app's manifest meta-data and is cached as a string,
 * either during initialize or lazily in getVersion.
 */
package com.bribetra.sdk.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bribetra.sdk.common.exception.ConfigurationException;
import com.bribetra.sdk.model.banner.BannerSize;
import com.bribetra.sdk.mediation.Mediation;
import com.bribetra.sdk.mediation.MediationSettings;
import com.bribetra.sdk.mediation.banner.AdBannerAdapter;
import com.bribetra.sdk.mediation.interstitial.AdInterstitialAdapter;
import com.bribetra.sdk.util.Logger;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

public final class AdMobMediationAdapter implements Mediation {

    /**
     * Holds the decimal form of the manifest's Play services version. It stays null while the
     * meta-data is missing or unreadable, so getVersion retries the lookup on each call until one
     * succeeds.
     */
    private String version = null;
    /**
     * Package-visible so both ad adapters can read the targeting flags at load time. It is null
     * until configure succeeds, and isConfigured reports exactly that.
     */
    AdMobSettings settings = null;

    public AdMobMediationAdapter() {
        /*
         * Cela permet de vérifier que la librairie est présente : si elle n'a pas été ajoutée
         * au projet, cela génère une exception.
         */
        InterstitialAd.class.getSimpleName();
    }

    /**
     * Reads the integer meta-data "com.google.android.gms.version" from this app's own manifest.
     * It returns null when the manifest has no meta-data bundle or lacks the key, or when any
     * Throwable occurs during the lookup; a Throwable is logged, not rethrown.
     */
    private static Integer getPlayServicesVersion(Context context) {
        Integer result = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null) {
                if (applicationInfo.metaData.containsKey("com.google.android.gms.version")) {
                    result = applicationInfo.metaData.getInt("com.google.android.gms.version");
                }
            }
        } catch (Throwable exception) {
            Logger.error("AdMobMediationAdapter.getGooglePlayServicesVersion", exception);
        }

        return result;
    }

    @Override
    public final AdBannerAdapter createBanner(
            Context context,
            BannerSize size,
            boolean adFlag
    ) {
        return new BannerAdapter(this, context, size, adFlag);
    }

    @Override
    public final AdInterstitialAdapter createInterstitial(Activity activity) {
        InterstitialAdapter result = new InterstitialAdapter(this);
        result.setActivity(activity);
        return result;
    }

    @Override
    public final void initialize(Context context) {
        Integer playServicesVersion = AdMobMediationAdapter.getPlayServicesVersion(context);
        if (playServicesVersion != null) {
            this.version = Integer.toString(playServicesVersion);

            // The Mobile Ads calls run only when the version is at least 9000000 and the settings
            // carried a "k" key. For example, a version of 8487000 records "8487000" and skips SDK
            // initialization.
            if (playServicesVersion >= 9000000 && this.settings.publisherKey != null) {
                MobileAds.initialize(context, this.settings.publisherKey);
                // Muting and volume both follow sendMetadata: true mutes the app at volume 0.0,
                // and false unmutes it at full volume 1.0.
                MobileAds.setAppMuted(this.settings.sendMetadata);
                MobileAds.setAppVolume(this.settings.sendMetadata ? 0.0f : 1.0f);
            }
        }
    }

    @Override
    public final void configure(
            Context context,
            JSONObject settings
    ) throws ConfigurationException {
        // The settings are assigned before initialize because initialize reads
        // settings.publisherKey. If parsing throws a ConfigurationException, the previous settings
        // stay in place and initialize is never reached.
        this.settings = new AdMobSettings(settings);
        this.initialize(context);
    }

    @Override
    public final boolean isConfigured() {
        return this.settings != null;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final MediationSettings getSettings() {
        return this.settings;
    }

    @Override
    public final String getName() {
        return "AdMob";
    }

    @Override
    public final String getVersion(Context context) {
        // The lookup is lazy because getVersion may be called before initialize or configure has
        // run.
        if (this.version == null) {
            Integer playServicesVersion = AdMobMediationAdapter.getPlayServicesVersion(context);
            if (playServicesVersion != null) {
                this.version = Integer.toString(playServicesVersion);
            }
        }

        return this.version;
    }

}
