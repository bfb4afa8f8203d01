package yo.app.view.ads;

import android.app.Activity;

import rs.lib.event.Signal;

/**
 * One ad network's interstitials for InterstitialController: load() gets an ad, onReadyChange tells that one is
 * ready (isReady), show() shows it and onClosed tells that it closed; the next ad is loaded then. Main thread.
 */
public abstract class AdNetworkInterstitialController {
    public Signal onReadyChange = new Signal();
    public Signal onClosed = new Signal();

    protected InterstitialController myHost;

    public AdNetworkInterstitialController(InterstitialController host) {
        myHost = host;
    }

    public abstract void load();

    public abstract boolean isReady();

    public abstract void show();

    public abstract void dispose();

    /**
     * The activity the ads show over.
     */
    protected Activity getActivity() {
        return myHost.getApp().getFragment().getActivity();
    }
}
