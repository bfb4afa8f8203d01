package yo.app.activity.guide;

import rs.lib.controls.RsButton;
import rs.lib.controls.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.StageTouchController;
import yo.app.view.screen.AppScreen;

/**
 * Teaches to swipe through time: a finger presses on the landscape and slides sideways, again and again, under the
 * caption "Swipe to change time", while the wait screen is not shown. The user's first horizontal swipe on the
 * stage completes the tutorial; cancel() ends it incomplete. onFinish tells of either end. With isScreenShot the
 * finger stays still in the middle of its slide, for a store screenshot. GL thread.
 */
public class TutorialTimeSwipeController {
	/**
	 * One press and slide of the finger, in ms.
	 */
	private static final float CYCLE_MS = 2000;
	/**
	 * Length of the slide, in dp.
	 */
	private static final float SLIDE_LENGTH = 160;

	public Signal onFinish = new Signal();
	public boolean isScreenShot = false;

	private App myApp;
	private boolean myIsRunning = false;
	private boolean myIsComplete = false;
	private long myStartMs;
	private Timer myTimer;
	private DisplayObjectContainer myFinger;
	private RsButton myDescriptionLabel;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tickFinger();
		}
	};

	private EventListener onHorizontalSwipeEnd = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (isScreenShot) return;
			myIsComplete = true;
			finish();
		}
	};

	private EventListener onLayoutChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			layout();
		}
	};

	private EventListener onWaitScreenVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateVisible();
		}
	};

	public TutorialTimeSwipeController(App app) {
		myApp = app;
	}

	public void dispose() {
		if (myIsRunning) finish();
	}

	public void start() {
		if (myIsRunning) return;
		myIsRunning = true;
		myIsComplete = false;
		AppView view = myApp.getView();
		AppScreen screen = view.screen;
		Stage stage = view.getStage();
		UiManager uiManager = stage.getUiManager();

		myFinger = myApp.tutorialAtlasTask.getAtlas().createImage("finger");
		myFinger.name = "tutorialFinger";
		myFinger.setPivotX(72);
		myFinger.setPivotY(0);
		screen.addChild(myFinger);

		RsButton label = new RsButton();
		label.name = "tutorialTimeSwipeLabel";
		label.setAlphaSchemeId("alpha");
		label.setColorSchemeId("color");
		label.setEnabled(false);
		label.fontStyle = uiManager.theme.getMediumFontStyle();
		label.setHudReadConflict(screen.getHudReadConflict());
		label.setText(RsLocale.get("Swipe to change time"));
		myDescriptionLabel = label;
		screen.addChild(label);

		screen.getStageTouchController().onHorizontalSwipeEnd.add(onHorizontalSwipeEnd);
		screen.getOnAfterLayout().add(onLayoutChange);
		stage.onResize.add(onLayoutChange);
		view.waitScreen.onVisibleChange.add(onWaitScreenVisibleChange);

		myStartMs = System.currentTimeMillis();
		myTimer = new Timer(16);
		myTimer.onTick.add(tick);
		layout();
		updateVisible();
	}

	public void cancel() {
		if (!myIsRunning) return;
		myIsComplete = false;
		finish();
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	private void finish() {
		myIsRunning = false;
		myTimer.stop();
		myTimer.onTick.remove(tick);
		myTimer = null;
		AppView view = myApp.getView();
		AppScreen screen = view.screen;
		StageTouchController touchController = screen.getStageTouchController();
		touchController.onHorizontalSwipeEnd.remove(onHorizontalSwipeEnd);
		screen.getOnAfterLayout().remove(onLayoutChange);
		view.getStage().onResize.remove(onLayoutChange);
		view.waitScreen.onVisibleChange.remove(onWaitScreenVisibleChange);
		myFinger.parent.removeChild(myFinger);
		myFinger = null;
		myDescriptionLabel.parent.removeChild(myDescriptionLabel);
		myDescriptionLabel = null;
		onFinish.dispatch(null);
	}

	private void updateVisible() {
		boolean visible = !myApp.getView().waitScreen.isVisible();
		myFinger.setVisible(visible);
		myDescriptionLabel.setVisible(visible);
		// the finger moves while it shows, and not for a screenshot
		myTimer.setPlay(visible && !isScreenShot);
		if (visible && !myTimer.isRunning()) myTimer.start();
		tickFinger();
	}

	private void layout() {
		if (myFinger == null) return;
		Stage stage = myApp.getView().getStage();
		float dpiScale = stage.getUiManager().dpiScale;
		myDescriptionLabel.apply();
		myDescriptionLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - 20 * dpiScale, 600 * dpiScale));
		myDescriptionLabel.invalidate();
		myDescriptionLabel.apply();
		myDescriptionLabel.setX((int) (stage.getWidth() / 2 - myDescriptionLabel.getWidth() / 2));
		myDescriptionLabel.setY((int) (stage.getHeight() * 0.6f - myDescriptionLabel.getHeight() - 20 * dpiScale));
		tickFinger();
	}

	/**
	 * A cycle: the finger presses (0 to 0.2, scale from 1.3 to 1), slides to the right (0.2 to 0.8) and rests.
	 */
	private void tickFinger() {
		if (myFinger == null) return;
		Stage stage = myApp.getView().getStage();
		float dpiScale = stage.getUiManager().dpiScale;
		float phase = isScreenShot ? 0.5f : ((System.currentTimeMillis() - myStartMs) % (long) CYCLE_MS) / CYCLE_MS;
		float scale = 1;
		float slide = 0;
		if (phase < 0.2f) {
			scale = 1.3f - phase / 0.2f * 0.3f;
		} else if (phase < 0.8f) {
			slide = (phase - 0.2f) / 0.6f;
		} else {
			slide = 1;
		}
		float length = SLIDE_LENGTH * dpiScale;
		myFinger.setX(stage.getWidth() / 2 - length / 2 + slide * length);
		myFinger.setY(stage.getHeight() * 0.6f);
		float k = Finger.getDefaultScale() * dpiScale * scale;
		myFinger.setScaleX(k);
		myFinger.setScaleY(k);
	}
}
