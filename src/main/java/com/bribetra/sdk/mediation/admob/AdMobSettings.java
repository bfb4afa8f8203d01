/*
 * Parses the AdMob network block of the mediation configuration after the base class has consumed
 * the same JSON. The boolean flags "dff", "cdt" and "m" are required, while the key "k" is
 * optional and leaves publisherKey null when absent. Any JSON error, such as a missing or
 * non-boolean flag, is rewrapped as a ConfigurationException tagged "AdMob".
 */
package com.bribetra.sdk.mediation.admob;

import com.bribetra.sdk.common.exception.ConfigurationException;
import com.bribetra.sdk.mediation.MediationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdMobSettings extends MediationSettings {

    public Boolean designedForFamilies;
    public Boolean childDirectedTreatment;
    public boolean sendMetadata;
    public String publisherKey;

    public AdMobSettings(JSONObject settings) throws ConfigurationException {
        super(settings);

        try {
            this.designedForFamilies = settings.getBoolean("dff");
            this.childDirectedTreatment = settings.getBoolean("cdt");
            this.sendMetadata = settings.getBoolean("m");
            if (settings.has("k")) {
                this.publisherKey = settings.getString("k");
            }
        } catch (JSONException e) {
            throw new ConfigurationException(this.getName(), e);
        }
    }

    @Override
    protected final String getName() {
        return "AdMob";
    }

}
