/*
 * Holds the placement settings used by both the AdMob banner and interstitial adapters. After the
 * base class has read the JSON, the ad unit id is taken from the required "aui" string. A missing
 * or non-string value is rewrapped as a SettingsException tagged "AdMob".
 */
package com.bribetra.sdk.mediation.admob;

import com.bribetra.sdk.common.exception.SettingsException;
import com.bribetra.sdk.mediation.AdSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class BannerSettings extends AdSettings {

    public String adUnitId;

    public BannerSettings(JSONObject settings) throws SettingsException {
        super(settings);

        try {
            this.adUnitId = settings.getString("aui");
        } catch (JSONException e) {
            throw new SettingsException(this.getName(), e);
        }
    }

    @Override
    protected final String getName() {
        return "AdMob";
    }

}
