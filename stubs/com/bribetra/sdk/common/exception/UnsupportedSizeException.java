package com.bribetra.sdk.common.exception;

import com.bribetra.sdk.mediation.Adapter;
import com.bribetra.sdk.model.banner.BannerSize;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: a network has no banner of the size asked for.
 */
public class UnsupportedSizeException extends Exception {
    public UnsupportedSizeException(Adapter adapter, BannerSize size) {
        super(adapter.getAdapter().getName() + ": no banner of size " + size);
    }
}
