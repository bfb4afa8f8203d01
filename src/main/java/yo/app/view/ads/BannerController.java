package yo.app.view.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.host.Host;
import yo.host.model.LicenseManager;

/**
 * The free edition's banner (AdMob), in the app's ads container, with the "Remove ads" text that opens the
 * unlimited edition's store page. The container shows while the licence is free without no-ads; the text once the
 * banner has an ad. update() follows the licence (App calls it on each licence change and screen turn). Main
 * thread.
 */
public class BannerController {
    /**
     * The banner's AdMob ad unit.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private App myApp;
    private ViewGroup myContainer;
    private TextView myRemoveText;
    private AdView myAdView;
    private boolean myIsLoaded = false;

    private AdListener myAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            myIsLoaded = true;
            update();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            D.p("BannerController, no ad, errorCode=" + errorCode);
        }

        @Override
        public void onAdOpened() {
            myApp.onAdTapped.dispatch(null);
        }
    };

    private View.OnClickListener onRemoveTextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.openYoWindowUnlimitedStorePage();
        }
    };

    public BannerController(App app) {
        myApp = app;
    }

    /**
     * Does nothing where the app's content has no ads container.
     */
    public void start() {
        myContainer = myApp.getBannerContainer();
        if (myContainer == null) return;
        myRemoveText = myApp.getBannerRemoveTextView();
        myRemoveText.setText(RsLocale.get("Remove ads"));
        myRemoveText.setOnClickListener(onRemoveTextClick);

        myAdView = new AdView(myApp.getContext());
        myAdView.setAdUnitId(AD_UNIT_ID);
        myAdView.setAdSize(AdSize.SMART_BANNER);
        myAdView.setAdListener(myAdListener);
        myContainer.addView(myAdView);
        update();
        myAdView.loadAd(new AdRequest.Builder().a());
    }

    public void dispose() {
        if (myAdView == null) return;
        myAdView.c();
        myContainer.removeView(myAdView);
        myAdView = null;
        myRemoveText.setOnClickListener(null);
    }

    public void update() {
        if (myAdView == null) return;
        LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
        boolean isVisible = licenseManager.isFree() && !licenseManager.isNoAdsPurchased();
        myContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        myRemoveText.setVisibility(isVisible && myIsLoaded ? View.VISIBLE : View.GONE);
    }
}
