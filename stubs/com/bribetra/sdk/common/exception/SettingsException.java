package com.bribetra.sdk.common.exception;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: a placement's settings could not be read.
 */
public class SettingsException extends Exception {
    public SettingsException(String network, Throwable cause) {
        super(network + ": bad placement settings", cause);
    }
}
