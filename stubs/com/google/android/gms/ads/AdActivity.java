package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Stands in for Google's ad activity (Google Mobile Ads), which can't be had here: it shows the interstitial that
 * InterstitialAd.b() opened as one solid purple screen and reports it to the ad's listener: opened when it shows,
 * left the application on a tap (which closes it, as the ad has no page to open), closed when it closes.
 */
public class AdActivity extends Activity {
    private InterstitialAd myAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myAd = InterstitialAd.ourShowing;
        InterstitialAd.ourShowing = null;
        if (myAd == null) {
            finish();
            return;
        }
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.rgb(128, 0, 160));
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myAd.myListener != null) myAd.myListener.onAdLeftApplication();
                finish();
            }
        });
        setContentView(placeholder);
        if (myAd.myListener != null) myAd.myListener.onAdOpened();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myAd != null && myAd.myListener != null) myAd.myListener.onAdClosed();
    }
}
