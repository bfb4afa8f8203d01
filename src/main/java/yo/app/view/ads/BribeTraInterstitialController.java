/*
 * Loads and shows interstitials one at a time through the AdMob mediation adapter, and reports
 * readiness, taps and closes through the host controller's signals. load() destroys any earlier
 * adapter and configures a fresh network and placement. It then attaches both listeners and starts
 * the load. A loaded ad fires onReadyChange, and a closed ad fires onClosed and at once loads the
 * next. show() expects isReady() to have returned true first.
 */
package yo.app.view.ads;

import com.bribetra.sdk.common.exception.ConfigurationException;
import com.bribetra.sdk.common.exception.SettingsException;
import com.bribetra.sdk.mediation.LoadListener;
import com.bribetra.sdk.mediation.Mediation;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.admob.AdMobMediationAdapter;
import com.bribetra.sdk.mediation.interstitial.AdInterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialListener;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;

/**
 * Interstitials through the BribeTra ad mediation, whose network here is AdMob (its adapter,
 * com.bribetra.sdk.mediation.admob), set up with the settings the mediation hands a network: AdMob's (not designed
 * for families, not child-directed, no metadata) and the placement's ad unit.
 */
public class BribeTraInterstitialController extends AdNetworkInterstitialController {
    private static final String NETWORK_SETTINGS = "{\"dff\":false,\"cdt\":false,\"m\":false}";
    private static final String PLACEMENT_SETTINGS = "{\"aui\":\"ca-app-pub-0000000000000000/0000000002\"}";

    /**
     * Null before the first load, after a settings failure and after dispose(); isReady() reads
     * null as not ready.
     */
    private AdInterstitialAdapter myAdapter;

    private LoadListener myLoadListener = new LoadListener() {
        @Override
        public void onAdLoaded() {
            // Listeners learn of the change here and then ask isReady().
            onReadyChange.dispatch(null);
        }

        @Override
        public void onAdLoadFailed(MediationError error) {
            // The adapter is kept, and isReady() stays false until a later load() succeeds.
            D.p("BribeTraInterstitialController, no ad: " + error);
        }
    };

    private InterstitialListener myInterstitialListener = new InterstitialListener() {
        @Override
        public void onAdLeftApplication(AdInterstitialAdapter adapter) {
            // Leaving the app through the ad counts as a tap on it for the app's signal.
            myHost.getApp().onAdTapped.dispatch(null);
        }

        @Override
        public void onAdOpened() {
            D.p("BribeTraInterstitialController, ad shown");
        }

        @Override
        public void onAdClosed(AdInterstitialAdapter adapter) {
            onClosed.dispatch(null);
            // Reloading on close keeps the next interstitial ready; onClosed is dispatched before
            // the reload starts.
            load();
        }
    };

    public BribeTraInterstitialController(InterstitialController host) {
        super(host);
    }

    @Override
    public void load() {
        // Each load gets its own adapter, so the previous one is destroyed first.
        if (myAdapter != null) myAdapter.destroy();
        Mediation network = new AdMobMediationAdapter();
        try {
            network.configure(getActivity(), new JSONObject(NETWORK_SETTINGS));
            myAdapter = network.createInterstitial(getActivity());
            myAdapter.parseSettings(new JSONObject(PLACEMENT_SETTINGS));
        } catch (JSONException | ConfigurationException | SettingsException e) {
            D.severe("BribeTraInterstitialController, bad settings", e);
            // With no adapter, no listeners are attached and isReady() stays false.
            myAdapter = null;
            return;
        }
        // Listeners go on before load() so that the load result reaches them.
        myAdapter.setEventListener(myLoadListener);
        myAdapter.setAdapterListener(myInterstitialListener);
        myAdapter.load();
    }

    @Override
    public boolean isReady() {
        return myAdapter != null && myAdapter.isReady();
    }

    @Override
    public void show() {
        myAdapter.show();
    }

    @Override
    public void dispose() {
        // A second dispose() or one before any load does nothing.
        if (myAdapter == null) return;
        myAdapter.setEventListener(null);
        myAdapter.setAdapterListener(null);
        myAdapter.destroy();
        myAdapter = null;
    }
}
