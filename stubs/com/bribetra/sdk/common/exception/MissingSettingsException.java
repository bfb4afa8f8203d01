package com.bribetra.sdk.common.exception;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: a placement came without settings.
 */
public class MissingSettingsException extends SettingsException {
    public MissingSettingsException(String network) {
        super(network, new IllegalArgumentException("no settings"));
    }
}
