package com.bribetra.sdk.common.exception;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: a network's settings could not be read.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String network, Throwable cause) {
        super(network + ": bad network settings", cause);
    }
}
