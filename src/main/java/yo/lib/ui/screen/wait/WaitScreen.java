package yo.lib.ui.screen.wait;

import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.pixi.Quad;

import yo.lib.model.location.LocationManager;

/**
 * Covers the stage while the program prepares what it shows (the launch, a location switch): an
 * opaque background and a page in its middle, such as the progress page. It takes the touches
 * meant for what lies below, and fades in or out in FADE_MS.
 */
public class WaitScreen extends RsControl {
	private static final long FADE_MS = 300;
	private static final int BACKGROUND_COLOR = 0x000000;

	/**
	 * Hears the end of a fade; cancelled when another fade took over before it ended.
	 */
	public interface FinishCallback {
		void onFinish(boolean cancelled);
	}

	/**
	 * The font styles of the pages, given by the application once its fonts are ready.
	 */
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;

	private LocationManager myLocationManager;
	private Quad myBackground;
	private RsControl myPage;
	private ProgressWaitPage myProgressPage;
	private float myFadeTarget = Float.NaN;
	private FinishCallback myFadeCallback;

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			setSize(stage.getWidth(), stage.getHeight());
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tickFade(stage.getTicker().lastDeltaMs);
		}
	};

	/**
	 * The location manager resolves the ids that the progress page is given.
	 */
	public WaitScreen(LocationManager locationManager) {
		myLocationManager = locationManager;
		name = "waitScreen";
		myBackground = new Quad();
		myBackground.setColor(BACKGROUND_COLOR);
		addChild(myBackground);
		setInteractive(true);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.onResize.add(onStageResize);
		setSize(stage.getWidth(), stage.getHeight());
		if (!Float.isNaN(myFadeTarget)) stage.getTicker().onTick.add(onTick);
	}

	@Override
	protected void doStageRemoved() {
		stage.onResize.remove(onStageResize);
		stage.getTicker().onTick.remove(onTick);
		super.doStageRemoved();
	}

	/**
	 * Shows the page in the middle instead of the one before; null shows none.
	 */
	public void setPage(RsControl page) {
		if (myPage == page) return;
		if (myPage != null) removeChild(myPage);
		myPage = page;
		if (page != null) addChild(page);
		invalidate();
	}

	/**
	 * The progress page, null until requested.
	 */
	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public ProgressWaitPage requestProgressPage() {
		if (myProgressPage == null) myProgressPage = new ProgressWaitPage(this);
		return myProgressPage;
	}

	LocationManager getLocationManager() {
		return myLocationManager;
	}

	/**
	 * Shows the screen and brings its alpha to 1.
	 */
	public void fadeIn(FinishCallback callback) {
		setVisible(true);
		startFade(1, callback);
	}

	/**
	 * Brings the alpha to 0, then hides the screen.
	 */
	public void fadeOut(FinishCallback callback) {
		startFade(0, callback);
	}

	private void startFade(float target, FinishCallback callback) {
		FinishCallback previous = myFadeCallback;
		myFadeTarget = target;
		myFadeCallback = callback;
		if (previous != null) previous.onFinish(true);
		if (stage == null) {
			tickFade(FADE_MS);
			return;
		}
		stage.getTicker().onTick.remove(onTick);
		stage.getTicker().onTick.add(onTick);
	}

	private void tickFade(long deltaMs) {
		float alpha = getAlpha();
		float step = deltaMs / (float) FADE_MS;
		if (Math.abs(myFadeTarget - alpha) > step) {
			setAlpha(alpha + (myFadeTarget > alpha ? step : -step));
			return;
		}
		setAlpha(myFadeTarget);
		if (myFadeTarget == 0) setVisible(false);
		myFadeTarget = Float.NaN;
		if (stage != null) stage.getTicker().onTick.remove(onTick);
		FinishCallback callback = myFadeCallback;
		myFadeCallback = null;
		if (callback != null) callback.onFinish(false);
	}

	@Override
	protected void doLayout() {
		myBackground.setSize(myWidth, myHeight);
		if (myPage != null) {
			myPage.validate();
			myPage.setX((float) Math.floor((myWidth - myPage.getWidth()) / 2));
			myPage.setY((float) Math.floor((myHeight - myPage.getHeight()) / 2));
		}
	}
}
