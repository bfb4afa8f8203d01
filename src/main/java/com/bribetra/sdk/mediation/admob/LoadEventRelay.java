package com.bribetra.sdk.mediation.admob;

import com.bribetra.sdk.mediation.Adapter;
import com.bribetra.sdk.mediation.LoadListener;
import com.bribetra.sdk.mediation.MediationError;

/**
 * Cette classe a pour rôle de relayer les événements liés au chargement d'une publicité aux
 * différents Listener.
 */
public final class LoadEventRelay {

    /**
     * Adapter de la publicité
     */
    private Adapter adapter = null;
    /**
     * Set by the owning adapter through setEventListener; may stay null.
     */
    LoadListener listener = null;

    /**
     * Construit une nouvelle instance
     *
     * @param adapter Adapter.
     */
    public LoadEventRelay(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Notifie le listener que la publicité a été chargée.
     */
    public final void notifyLoaded() {
        // Events that arrive before a listener is set are dropped, not queued.
        if (this.listener != null) {
            this.listener.onAdLoaded();
        }
    }

    /**
     * Notifie le listener que la publicité a échoué à se charger.
     *
     * @param errorCode code d'erreur AdMob.
     */
    public final void notifyFailed(int errorCode) {
        if (this.listener != null) {
            // Any AdMob code not matched below, including internal error, is reported as UNKNOWN;
            // the raw AdMob code is kept as the error message, e.g. 3 becomes "3".
            MediationError.ErrorCode adapterErrorCode = MediationError.ErrorCode.UNKNOWN;
            switch (errorCode) {
                case com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    adapterErrorCode = MediationError.ErrorCode.UNKNOWN;
                    break;
                case com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST:
                    adapterErrorCode = MediationError.ErrorCode.INTEGRATION;
                    break;
                case com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR:
                    adapterErrorCode = MediationError.ErrorCode.NETWORK;
                    break;
                case com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL:
                    adapterErrorCode = MediationError.ErrorCode.NO_MORE_INVENTORY;
                    break;
            }

            MediationError error = new MediationError(this.adapter, adapterErrorCode, Integer.toString(errorCode));
            this.listener.onAdLoadFailed(error);
        }
    }

}
