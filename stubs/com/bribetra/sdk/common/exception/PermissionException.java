package com.bribetra.sdk.common.exception;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: the app's manifest lacks what a network needs (PermissionChecker
 * lists the problems and their solutions in the message).
 */
public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
