package com.bribetra.sdk.mediation;

import org.json.JSONObject;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: the settings of one placement (an ad), read by the subclass from
 * the JSON that the SDK hands on; getName names the network in errors.
 */
public abstract class AdSettings {
    /**
     * The JSON the settings were read from.
     */
    protected final JSONObject json;

    public AdSettings(JSONObject settings) {
        json = settings;
    }

    protected abstract String getName();
}
