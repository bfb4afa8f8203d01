/*
 * Serves AdMob interstitials. Each load() makes a new InterstitialAd for the current activity,
 * with the ad unit and the shared listener, and requests an ad. A loaded ad raises onReadyChange.
 * A closed ad raises onClosed and starts the next load, and leaving the app raises the app's
 * onAdTapped.
 */
package yo.app.view.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import rs.lib.D;

/**
 * Interstitials from AdMob (Google's ad SDK).
 */
public class AdmobInterstitialController extends AdNetworkInterstitialController {
    /**
     * The interstitials' AdMob ad unit.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";

    private InterstitialAd myAd;

    /**
     * Every ad that load() creates shares this one listener.
     */
    private AdListener myAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            onReadyChange.dispatch(null);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            D.p("AdmobInterstitialController, no ad, errorCode=" + errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            myHost.getApp().onAdTapped.dispatch(null);
        }

        @Override
        public void onAdClosed() {
            onClosed.dispatch(null);
            load();
        }
    };

    public AdmobInterstitialController(InterstitialController host) {
        super(host);
    }

    @Override
    public void load() {
        // Replaces any earlier ad.
        myAd = new InterstitialAd(getActivity());
        myAd.setAdUnitId(AD_UNIT_ID);
        myAd.setAdListener(myAdListener);
        myAd.loadAd(new AdRequest.Builder().a());
    }

    @Override
    public boolean isReady() {
        // False until load() has run.
        return myAd != null && myAd.a();
    }

    @Override
    public void show() {
        // Call only after isReady(); before the first load() myAd is null.
        myAd.b();
    }

    @Override
    public void dispose() {
        if (myAd == null) return;
        // Detaches the listener first, so callbacks from this ad stop reaching the controller.
        myAd.setAdListener(null);
        myAd = null;
    }
}
