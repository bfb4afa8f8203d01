package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in for Google's banner view (Google Mobile Ads), which can't be had here: loadAd puts a plain placeholder
 * (one solid orange box of the banner's size) in the view and reports it loaded on the main thread, or the failure
 * of a request without an ad unit id. A tap on the placeholder reports the ad opened, left the application (it
 * has no page to open) and closed. c() is destroy.
 */
public class AdView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = Color.rgb(255, 140, 0);

    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private String myAdUnitId;
    private AdSize mySize;
    private AdListener myListener;
    private boolean myIsDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String id) {
        myAdUnitId = id;
    }

    public void setAdSize(AdSize size) {
        mySize = size;
    }

    public void setAdListener(AdListener listener) {
        myListener = listener;
    }

    public void loadAd(AdRequest request) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myIsDestroyed) return;
                if (myAdUnitId == null || myAdUnitId.isEmpty() || mySize == null) {
                    if (myListener != null) myListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                removeAllViews();
                View placeholder = new View(getContext());
                placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
                placeholder.setOnClickListener(onPlaceholderClick);
                int width = mySize.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(mySize.width);
                addView(placeholder, new FrameLayout.LayoutParams(width, dp(mySize.height)));
                if (myListener != null) myListener.onAdLoaded();
            }
        });
    }

    /**
     * Destroy: the view lets its ad go and reports nothing more.
     */
    public void c() {
        myIsDestroyed = true;
        myHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    private final OnClickListener onPlaceholderClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (myListener == null) return;
            myListener.onAdOpened();
            myListener.onAdLeftApplication();
            myListener.onAdClosed();
        }
    };

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
