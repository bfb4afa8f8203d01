package com.bribetra.sdk.mediation;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: why an ad failed to load: the ad, the kind of failure and the
 * network's own message.
 */
public class MediationError {
    public enum ErrorCode {
        UNKNOWN, INTEGRATION, NETWORK, NO_MORE_INVENTORY
    }

    private final Adapter myAdapter;
    private final ErrorCode myCode;
    private final String myMessage;

    public MediationError(Adapter adapter, ErrorCode code, String message) {
        myAdapter = adapter;
        myCode = code;
        myMessage = message;
    }

    @Override
    public String toString() {
        return myAdapter.getAdapter().getName() + ": " + myCode + " (" + myMessage + ")";
    }
}
