package yo.app.view;

import yo.app.App;
import yo.app.activity.guide.TutorialHudSwipeController;
import yo.app.activity.guide.TutorialInspectorTouchController;
import yo.app.activity.guide.TutorialTimeSwipeController;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.host.view.WaitScreenController;

/**
 * Runs the main screen's parts that come and go: the wait screen's task queue, the ads, the tutorials (made on
 * first request) and the stage's sleep while the screen is stopped or covered. onSingleStageDetach is what a single
 * tap on the stage does, set by the screen's host.
 */
public class AppController {
	/**
	 * Run on the GL thread when the stage is tapped once.
	 */
	public Runnable onSingleStageDetach;

	private App myApp;
	private WaitScreenController myWaitScreenController;
	private BannerController myBannerController;
	private InterstitialController myInterstitialController;
	private TutorialTimeSwipeController myTutorialTimeSwipeController;
	private TutorialInspectorTouchController myTutorialInspectorController;
	private TutorialHudSwipeController myTutorialHudSwipeController;
	/**
	 * Sleep requests not yet released; those made before the screen exists reach it after the preload.
	 */
	private int mySleepCount = 0;
	private boolean myIsPreloaded = false;

	public AppController(App app) {
		myApp = app;
	}

	public void dispose() {
		if (myBannerController != null) {
			myBannerController.dispose();
			myBannerController = null;
		}
		if (myInterstitialController != null) {
			myInterstitialController.dispose();
			myInterstitialController = null;
		}
		if (myTutorialTimeSwipeController != null) {
			myTutorialTimeSwipeController.dispose();
			myTutorialTimeSwipeController = null;
		}
		if (myTutorialInspectorController != null) {
			myTutorialInspectorController.dispose();
			myTutorialInspectorController = null;
		}
		if (myTutorialHudSwipeController != null) {
			myTutorialHudSwipeController.dispose();
			myTutorialHudSwipeController = null;
		}
		myWaitScreenController = null;
	}

	/**
	 * GL thread, once the screen is built.
	 */
	public void afterPreload() {
		myIsPreloaded = true;
		for (int i = 0; i < mySleepCount; i++) {
			myApp.getView().screen.requestSleep();
		}
	}

	/**
	 * GL thread. Stops the stage's content until the matching releaseSleep().
	 */
	public void requestSleep() {
		mySleepCount++;
		if (myIsPreloaded) myApp.getView().screen.requestSleep();
	}

	public void releaseSleep() {
		if (mySleepCount == 0) return;
		mySleepCount--;
		if (myIsPreloaded) myApp.getView().screen.releaseSleep();
	}

	public void setWaitScreenController(WaitScreenController controller) {
		myWaitScreenController = controller;
	}

	public WaitScreenController getWaitScreenController() {
		return myWaitScreenController;
	}

	public void startBannerController() {
		if (myBannerController != null) return;
		myBannerController = new BannerController(myApp);
		myBannerController.start();
	}

	public BannerController getBannerController() {
		return myBannerController;
	}

	public void startInterstitialController() {
		if (myInterstitialController != null) return;
		myInterstitialController = new InterstitialController(myApp);
		myInterstitialController.start();
	}

	public InterstitialController getInterstitialController() {
		return myInterstitialController;
	}

	public TutorialTimeSwipeController requestTutorialTimeSwipeController() {
		if (myTutorialTimeSwipeController == null) myTutorialTimeSwipeController = new TutorialTimeSwipeController(myApp);
		return myTutorialTimeSwipeController;
	}

	public TutorialInspectorTouchController requestTutorialInspectorController() {
		if (myTutorialInspectorController == null) myTutorialInspectorController = new TutorialInspectorTouchController(myApp);
		return myTutorialInspectorController;
	}

	public TutorialHudSwipeController requestTutorialHudSwipeController() {
		if (myTutorialHudSwipeController == null) myTutorialHudSwipeController = new TutorialHudSwipeController(myApp);
		return myTutorialHudSwipeController;
	}
}
