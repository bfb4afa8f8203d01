package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Google's ad request (Google Mobile Ads), which can't be had here: what a load asks for, made by its
 * Builder (called by short names: a(Class, Bundle) adds a network's extras, b(boolean) marks the app as designed
 * for families, a(boolean) asks for child-directed treatment, a() builds). The stand-in's ads carry no content, so
 * it only keeps what it is given.
 */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> myNetworkExtras;
    private final boolean myIsDesignedForFamilies;
    private final boolean myIsChildDirected;

    private AdRequest(Builder builder) {
        myNetworkExtras = new HashMap<Class<?>, Bundle>(builder.myNetworkExtras);
        myIsDesignedForFamilies = builder.myIsDesignedForFamilies;
        myIsChildDirected = builder.myIsChildDirected;
    }

    @Override
    public String toString() {
        return "AdRequest[extras=" + myNetworkExtras.keySet() + ", families=" + myIsDesignedForFamilies + ", childDirected=" + myIsChildDirected + "]";
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> myNetworkExtras = new HashMap<Class<?>, Bundle>();
        private boolean myIsDesignedForFamilies = false;
        private boolean myIsChildDirected = false;

        /**
         * The extras for the network whose adapter class is given.
         */
        public Builder a(Class<?> adapterClass, Bundle extras) {
            myNetworkExtras.put(adapterClass, extras);
            return this;
        }

        /**
         * The app is designed for families.
         */
        public Builder b(boolean value) {
            myIsDesignedForFamilies = value;
            return this;
        }

        /**
         * Child-directed treatment.
         */
        public Builder a(boolean value) {
            myIsChildDirected = value;
            return this;
        }

        public AdRequest a() {
            return new AdRequest(this);
        }
    }
}
