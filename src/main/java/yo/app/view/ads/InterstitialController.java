/*
 * Decides when an interstitial ad may be shown and hands loading and display to one network
 * controller, chosen from two remote config flags. start() must run before update(), show() or
 * requestShow(), because they use the network controller it creates; dispose() detaches every
 * listener it added and drops that controller. App start and stop, native UI open and close, and
 * ad readiness all lead into update(). update() shows an ad only for a pending request that passes
 * license, app-state, launch-count, skip-count and cooldown checks.
 */
package yo.app.view.ads;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.App;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.model.LicenseManager;
import yo.host.model.options.OptionsGeneral;

/**
 * Interstitial ad controller
 */
public class InterstitialController {

    private static final boolean DEBUG = false;
    /**
     * Number of eligible requests swallowed before the first ad; with 1, the second eligible
     * request is the first one shown.
     */
    private static final int FIRST_SKIP_COUNT = 1;
    /**
     * After each shown ad the countdown is reset to this, so outside debug builds four eligible
     * requests are swallowed before the next ad shows.
     */
    private static final int NEXT_SKIP_COUNT = 4;
    /**
     * Cooldown after each shown ad, 300000 ms; while the timer runs, update() refuses to show.
     */
    private static final long WAIT_DELAY = 5 * 60 * 1000; // five minutes

    private App myApp;
    private AdNetworkInterstitialController myNetworkInterstitialController;
    private EventListener onRemoteConfigChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The network controller is null after dispose(), so a config change that arrives
            // later is ignored.
            if(myNetworkInterstitialController == null) return;
            boolean isBribeTra = Host.geti().getRemoteConfigController().isBribeTraEnabled() && Host.geti().getRemoteConfigController().isBribeTraInterstitialEnabled();
            // Like start(), the switch here requires both isBribeTraEnabled and
            // isBribeTraInterstitialEnabled.
            if(myIsBribeTra != isBribeTra) {
                myIsBribeTra = isBribeTra;
                // The old controller is detached and disposed before its replacement is built.
                // Visibility is cleared because any ad it was showing goes with it.
                myNetworkInterstitialController.onReadyChange.remove(onAdReadyChange);
                myNetworkInterstitialController.onClosed.remove(onAdClosed);
                myNetworkInterstitialController.dispose();
                myIsVisible = false;
                myNetworkInterstitialController = myIsBribeTra ? new BribeTraInterstitialController(InterstitialController.this) : new AdmobInterstitialController(InterstitialController.this);
                myNetworkInterstitialController.onReadyChange.add(onAdReadyChange);
                myNetworkInterstitialController.onClosed.add(onAdClosed);
                // The new controller starts loading at once; when it reports ready,
                // onAdReadyChange runs update() again.
                myNetworkInterstitialController.load();
            }
        }
    };
    private EventListener onStop = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    private EventListener onStart = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    private EventListener onNativeUiOpen = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    private EventListener onNativeUiClose = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    private EventListener onAdReadyChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            update();
        }
    };
    private EventListener onAdClosed = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Only clears the flag; the next ad still needs a new requestShow() and must pass
            // update().
            myIsVisible = false;
        }
    };
    /**
     * Does nothing: the wait timer matters only through isRunning() in update(), which blocks
     * shows while it runs.
     */
    private EventListener tickWait = new EventListener() {
        @Override
        public void onEvent(Event event) {
        }
    };
    private boolean myIsBribeTra = false;
    /**
     * Set by dispose() so that requests already queued on the main thread are dropped.
     */
    private boolean myIsDisposing = false;


    public InterstitialController(App app) {
        myApp = app;
        // Built here but started only by update(), right before an ad is shown.
        myWaitTimer = new Timer(WAIT_DELAY, 1);
        myWaitTimer.onTick.add(tickWait);
    }

    public void start() {
        myApp.onStartSignal.add(onStart);
        myApp.onStopSignal.add(onStop);
        myApp.onNativeUiOpen.add(onNativeUiOpen);
        myApp.onNativeUiClose.add(onNativeUiClose);

        RemoteConfigController remoteConfigController = Host.geti().getRemoteConfigController();
        // BribeTra is used only when both remote flags are on; otherwise AdMob is the default.
        myIsBribeTra = (remoteConfigController.isBribeTraEnabled() && remoteConfigController.isBribeTraInterstitialEnabled());

        myNetworkInterstitialController = (myIsBribeTra) ? new BribeTraInterstitialController(this) : new AdmobInterstitialController(this);

        // Lets onRemoteConfigChange swap networks later when the flags change.
        remoteConfigController.onChange.add(onRemoteConfigChange);
        myNetworkInterstitialController.onReadyChange.add(onAdReadyChange);
        myNetworkInterstitialController.onClosed.add(onAdClosed);
        myNetworkInterstitialController.load();
    }

    public void dispose() {
        myIsDisposing = true;
        myWaitTimer.onTick.remove(tickWait);
        Host.geti().getRemoteConfigController().onChange.remove(onRemoteConfigChange);
        myNetworkInterstitialController.onReadyChange.remove(onAdReadyChange);
        myNetworkInterstitialController.onClosed.remove(onAdClosed);
        myNetworkInterstitialController.dispose();
        myNetworkInterstitialController = null;
        myApp.onStartSignal.remove(onStart);
        myApp.onStopSignal.remove(onStop);
        myApp.onNativeUiOpen.remove(onNativeUiOpen);
        myApp.onNativeUiClose.remove(onNativeUiClose);
    }


    public void update() {
        LicenseManager licenseManager = Host.geti().getModel().getLicenseManager();
        // Every condition must hold: a pending request, no ad on screen, a ready network ad, a
        // free license without the no-ads purchase, a running app with no native UI open, and a
        // completed tutorial or a TV device. More than two launches are also needed unless D.debug
        // is on.
        boolean ok = myShowRequested && !myIsVisible && myNetworkInterstitialController.isReady() && licenseManager.isFree() && !myApp.isStopped() && !licenseManager.isNoAdsPurchased() && (OptionsGeneral.isTutorialComplete() || DeviceProfile.isTv) && !myApp.isNativeUiOpen() && (D.debug || OptionsGeneral.getLaunchCount() > 2);

        // The request is consumed as soon as it is eligible, even if the skip countdown or
        // cooldown below vetoes it, so a vetoed request is not retried.
        if(ok) myShowRequested = false;

        if(!D.debug) {
            // Example: the countdown starts at 1, so the first eligible request drops it to 0 and
            // shows nothing, and the next one shows. Eligible requests during the cooldown still
            // decrement the countdown before the timer check vetoes them.
            if(ok && mySkipCountdown > 0) {
                ok = false;
                mySkipCountdown--;
            }

            if(myWaitTimer.isRunning()) ok = false;
        }

        // A shown ad resets the countdown and restarts the cooldown timer from the beginning.
        if(ok) {
            mySkipCountdown = NEXT_SKIP_COUNT;
            myWaitTimer.stop();
            myWaitTimer.start();
            show();
        }
    }

    public void requestShow() {
        // Work is queued onto the main thread, where the request is stored as a flag and then
        // judged by update().
        RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if(myIsDisposing) return;
                myShowRequested = true;
                update();
            }
        });
    }

    public void show() {
        // Marked visible before the network is asked to display the ad; onAdClosed clears the
        // flag.
        myIsVisible = true;
        myNetworkInterstitialController.show();
    }
    public App getApp() {
        return myApp;
    }
    public boolean getVisible() {
        return myIsVisible;
    }

    /**
     * State read by update(). mySkipCountdown starts at FIRST_SKIP_COUNT and is reset to
     * NEXT_SKIP_COUNT after each show.
     */
    private boolean myShowRequested = false;
    private int mySkipCountdown = FIRST_SKIP_COUNT;
    private Timer myWaitTimer;
    private boolean myIsVisible = false;
}
