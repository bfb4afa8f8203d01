package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for Google's interstitial ad (Google Mobile Ads), which can't be had here: loadAd reports the ad loaded
 * on the main thread (or the failure of a request without an ad unit id); a() is isLoaded; b() is show: it opens
 * AdActivity, which shows a plain placeholder and reports the ad opened, tapped (left the application) and closed.
 * An ad shows once.
 */
public class InterstitialAd {
    /**
     * The ad AdActivity shows.
     */
    static InterstitialAd ourShowing;

    private final Context myContext;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private String myAdUnitId;
    AdListener myListener;
    private boolean myIsLoaded = false;

    public InterstitialAd(Context context) {
        myContext = context;
    }

    public void setAdUnitId(String id) {
        myAdUnitId = id;
    }

    public void setAdListener(AdListener listener) {
        myListener = listener;
    }

    public void loadAd(AdRequest request) {
        myIsLoaded = false;
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myAdUnitId == null || myAdUnitId.isEmpty()) {
                    if (myListener != null) myListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                myIsLoaded = true;
                if (myListener != null) myListener.onAdLoaded();
            }
        });
    }

    /**
     * isLoaded.
     */
    public boolean a() {
        return myIsLoaded;
    }

    /**
     * show: does nothing until the ad is loaded.
     */
    public void b() {
        if (!myIsLoaded) return;
        myIsLoaded = false;
        ourShowing = this;
        Intent intent = new Intent(myContext, AdActivity.class);
        if (!(myContext instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(intent);
    }
}
