package com.bribetra.sdk.model.banner;

/**
 * Stands in for the ad-mediation SDK's core, which can't be had here: the banner sizes an app asks for (AUTO fits the width).
 */
public enum BannerSize {
    BANNER_AUTO, BANNER_320x50, BANNER_300x250, BANNER_728x90
}
