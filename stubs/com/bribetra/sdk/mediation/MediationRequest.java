package com.bribetra.sdk.mediation;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: the request an ad is loaded for (Adapter.setRequest). The
 * networks here take nothing from it.
 */
public interface MediationRequest {
}
