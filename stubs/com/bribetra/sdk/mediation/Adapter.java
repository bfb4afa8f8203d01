package com.bribetra.sdk.mediation;

import com.bribetra.sdk.common.exception.SettingsException;
import com.bribetra.sdk.common.exception.UnsupportedSizeException;

import org.json.JSONObject;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: one ad of a network. The SDK gives it its placement's settings
 * (parseSettings) and its listeners, loads it and hears the result through the LoadListener.
 */
public interface Adapter {
    AdSettings getSettings();

    void setEventListener(LoadListener listener);

    void setRequest(MediationRequest request);

    void load() throws UnsupportedSizeException;

    boolean isReady();

    /**
     * The network that made this ad.
     */
    Mediation getAdapter();

    /**
     * Whether a failed load may be tried again, attemptNumber counting from 1.
     */
    boolean canRetry(int attemptNumber);

    void destroy();

    void parseSettings(JSONObject settings) throws SettingsException;
}
