/*
 * Runs an onboarding overlay that teaches collapsing and expanding the top HUD, using an animated
 * finger sprite and a description label on the app screen. start subscribes to HUD swipe,
 * inspector folder and screen layout events and starts a 16 ms timer. Each tick either animates
 * the finger dragging upward or blinks the inspector folder, depending on the state. Swipe-finish
 * events switch between SWIPE_UP and TAP_TO_OPEN, and the run is done once the HUD is back in the
 * state it began in. finish undoes every subscription and removes the sprite and the label.
 */
package yo.app.activity.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.DeviceProfile;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.view.AppView;
import yo.app.view.InspectorFolderController;
import yo.app.view.screen.AppScreen;
import yo.app.view.screen.TopHud;
import yo.host.Host;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.timeBar.TimeBar;

public class TutorialHudSwipeController {
	private static int IDLE = 0;
	private static int SWIPE_UP = 1;
	private static int TAP_TO_OPEN = 2;
	private App myApp;
	/**
	 * Time origin of the finger animation. It is reset whenever the finger reappears or its x
	 * changes, so each drag restarts from its first phase.
	 */
	private long myStartMs;
	private TopHud myTopHud;
	private TemperatureIndicator myIndicator;
	private Inspector myInspector;
	private InspectorFolder myInspectorFolder;
	private float mySpriteScale;
	private DisplayObjectContainer mySprite;
	private Timer myTimer;
	/**
	 * The current step. myStartState keeps the first step, and completion means both steps have
	 * been performed once.
	 */
	private int myState = IDLE;
	private int myStartState = IDLE;
	/**
	 * The finger's drag path in the sprite parent's coordinates, set by layout: x stays fixed
	 * while y runs from myStartY to myEndY.
	 */
	private float myBaseX;
	private float myStartY;
	private float myEndY;
	private boolean myIsFinished = false;
	private TimeBar myTimeBar;
	private RsButton myDescriptionLabel;
	
	public TutorialHudSwipeController(App app) {
		myApp = app;
	}
	
	public void dispose() {
		finish();
	}

	public void start() {
		Tracker tracker = Host.geti().getTracker();
		
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory("onboarding");
		builder.setAction("hudSwipe.start");
		tracker.send(builder.build());
		
		AppView appView = myApp.getView();
		AppScreen screen = appView.screen;
		UiManager uiManager = appView.getStage().getUiManager();
		float uiScale = uiManager.dpiScale;
		myTopHud = screen.getTopHud();
		myTopHud.onSwipeStart.add(this.onHudSwipeStart);
		myTopHud.onSwipeFinish.add(this.onHudSwipeFinish);
		
		InspectorFolderController inspectorFolderController = screen.getInspectorFolderController();
		myIndicator = inspectorFolderController.getTemperatureIndicator();
		myInspector = inspectorFolderController.getInspector();
		myInspectorFolder = inspectorFolderController.getView();
		myInspectorFolder.onAction.add(this.onInspectorFolderAction);
		
		myTimeBar = screen.getTimeBarController().getView();
		
		mySpriteScale = Finger.getDefaultScale();
		mySprite = myApp.tutorialAtlasTask.getAtlas().createImage("finger");
		mySprite.setPivotX(72);
		mySprite.setPivotY(0);
		mySprite.setScaleX(mySpriteScale * uiScale);
		mySprite.setScaleY(mySpriteScale * uiScale);
		screen.addChild(mySprite);

		RsButton label = new RsButton();
		label.setAlphaSchemeId("alpha");
		label.setColorSchemeId("color");
		label.setEnabled(false);
		label.fontStyle = uiManager.theme.getMediumFontStyle();
		label.setHudReadConflict(screen.getHudReadConflict());
		myDescriptionLabel = label;
		screen.addChild(label);
		
		screen.getOnAfterLayout().add(this.onScreenAfterLayout);
		
		// The tutorial begins with whichever step the HUD allows: an expanded HUD needs a swipe
		// up, and a collapsed one needs a tap.
		myState = SWIPE_UP;
		if (!myTopHud.isExpanded()) {
			myState = TAP_TO_OPEN;
		}
		myStartState = myState;
		updateDescriptionText();
		updateFingerVisibility();
		layout();
		myStartMs = System.currentTimeMillis();
		myTimer = new Timer(16);
		myTimer.onTick.add(this.tick);
		myTimer.start();
	}

	private void updateDescriptionText() {
		String text = myState == SWIPE_UP ? RsLocale.get("To hide weather information, drag it upwards") : RsLocale.get("Tap the temperature to reveal weather information");
		myDescriptionLabel.setText(text);
	}

	/**
	 * HUD changes layout automatically depending on the HUD state.
	 * Do layout.
	 */
	private EventListener onScreenAfterLayout = new EventListener() {

		@Override
		public void onEvent(Event e) {
			layout();
		}
	};
	
	private EventListener onHudSwipeStart = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			myInspectorFolder.skin.setPressed(false);
			updateFingerVisibility();		
		}
	};
	
	private EventListener onHudSwipeFinish = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			updateFingerVisibility();
			
			// Completion needs a round trip. Starting expanded, the user collapses the HUD (state
			// becomes TAP_TO_OPEN) and then expands it again, which calls done. Starting
			// collapsed, the same happens in reverse.
			if (myState == SWIPE_UP) {
				if (!myTopHud.isExpanded()) {
					if (myStartState == TAP_TO_OPEN) {
						done();
						return;
					}
					myState = TAP_TO_OPEN;
					UiManager uiManager = myApp.getView().getStage().getUiManager();
					float scale = uiManager.dpiScale;
					// This returns the sprite to its base scale, since tickFinger may have left it
					// at the 1.3 press scale.
					mySprite.setScaleX(mySpriteScale * scale);
					mySprite.setScaleY(mySpriteScale * scale);
					
					updateDescriptionText();

				}
			}
			else if (myState == TAP_TO_OPEN) {
				if (myTopHud.isExpanded()) {
					if (myStartState == SWIPE_UP) {
						done();
						return;
					}
					myState = SWIPE_UP;
					updateFingerVisibility();
					tickFinger();
					updateDescriptionText();
				}
				
			}
			// Layout runs even when the state is unchanged, because the swipe may have moved the
			// HUD.
			layout();
			
		}
	};
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			if (myState == SWIPE_UP) {
				tickFinger();
			}
			else if (myState == TAP_TO_OPEN) {
				long t = System.currentTimeMillis();
				// The blink repeats every second. At t % 1000 = 0, alpha is 0.2 + 0.5 * 1.6 = 1.0;
				// at 500 it drops to 0.2; it then rises back toward 1.0.
				float a = (float)((t % 1000) / 1000.) - 0.5f;
				a = 0.2f + Math.abs(a) * 0.8f * 2;
				myInspectorFolder.setAlpha(a);
			}
		}
	};
	
	private EventListener onInspectorFolderAction = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// This applies only in the second step of a run that started with a swipe.
			if (myState == TAP_TO_OPEN && myStartState == SWIPE_UP) {
				if (myDescriptionLabel != null) {
					// remove the description label instantly
					myDescriptionLabel.parent.removeChild(myDescriptionLabel);
					myDescriptionLabel = null;
				}
			}
		}
	};
	
	private void finish() {
		myIsFinished = true;
		// A null timer marks an earlier finish, so later calls, such as dispose after done, do
		// nothing.
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(this.tick);
			myTimer = null;
			myTopHud.onSwipeStart.remove(this.onHudSwipeStart);
			myTopHud.onSwipeFinish.remove(this.onHudSwipeFinish);
			myTopHud = null;
			// Ticks may have left the folder partly transparent.
			myInspectorFolder.setAlpha(1);
			myInspectorFolder.onAction.remove(this.onInspectorFolderAction);
			AppView appView = myApp.getView();
			AppScreen screen = appView.screen;
			screen.getOnAfterLayout().remove(this.onScreenAfterLayout);
			
			if (mySprite != null) {
				mySprite.parent.removeChild(mySprite);
				mySprite = null;
			}
			if (myDescriptionLabel != null) {
				myDescriptionLabel.parent.removeChild(myDescriptionLabel);
				myDescriptionLabel = null;
			}
		}
		
	}

	private void updateFingerVisibility() {
		if (mySprite != null) {
			// The finger hides while the HUD is being dragged, and the timer pauses with it. When
			// the finger shows again, the animation restarts from its first phase.
			boolean isVisible = !myTopHud.isSwiping();
			if (mySprite.isVisible() != isVisible) {
				myStartMs = System.currentTimeMillis();
				
				mySprite.setVisible(isVisible);
				myTimer.setPlay(isVisible);
				if (myState == TAP_TO_OPEN && !isVisible) {
					// Paused ticks no longer blink the folder, so it is left fully opaque.
					myInspectorFolder.setAlpha(1);
				}
			}
		}
	}
	
	private void done () {
		Tracker tracker = Host.geti().getTracker();
		
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory("onboarding");
		builder.setAction("hudSwipe.done");
		tracker.send(builder.build());

		finish();
	}
	
	private void layout () {
		// Layout must not run after finish, because myTopHud and the other fields it reads have
		// been cleared by then.
		if (myIsFinished) return;
		AppView appView = myApp.getView();
		AppScreen screen = appView.screen;
		Stage stage = appView.getStage();
		UiManager uiManager = stage.getUiManager();
		float uiScale = uiManager.dpiScale;
		boolean isPortrait = stage.getWidth() < stage.getHeight();
		
		if (myState == SWIPE_UP) {
			Point p = new Point();
			// The drag targets the centre of the open inspector, otherwise the visible time bar,
			// otherwise the temperature indicator. The point is converted through global
			// coordinates into the sprite parent's coordinates.
			if (myInspectorFolder.isOpen()) {
				p.x = myInspector.getX() + myInspector.getWidth() / 2;
				p.y = myInspector.getY() + myInspector.getHeight() / 2;
				DisplayUtil.localToGlobal(myInspector.parent, p, p);
			}
			else if (myTimeBar.isVisible()) {
				p.x = myTimeBar.getX() + myTimeBar.getWidth() / 2;
				p.y = myTimeBar.getY() + myTimeBar.getHeight() / 2;
				DisplayUtil.localToGlobal(myTimeBar.parent, p, p);
			}
			else {
				p.x = myIndicator.getX() + myIndicator.getWidth() / 2;
				p.y = myIndicator.getY() + myIndicator.getHeight() / 2;
				DisplayUtil.localToGlobal(myIndicator.parent, p, p);
			}
			
			DisplayUtil.globalToLocal(mySprite.parent, p, p);
			// A new x restarts the drag from its first phase rather than continuing it mid-slide.
			if (myBaseX != p.x) {
				myBaseX = p.x;
				myStartMs = System.currentTimeMillis();
			}
			myStartY = p.y;
			
			// The slide ends at minus two sprite heights in the parent's coordinates, above its
			// origin.
			myEndY = -DisplayUtil.hackGetHeight(mySprite) * 2;
			
			tickFinger();
		}
		else if (myState == TAP_TO_OPEN) {
			myIndicator.validate();
			// The finger is centred horizontally under the indicator, 4 * uiScale below its bottom
			// edge. validate runs first so the indicator's size is current.
			Point p = new Point(myIndicator.getX() + myIndicator.getWidth() / 2, myIndicator.getY() + myIndicator.getHeight() + 4 * uiScale);		
			DisplayUtil.localToGlobal(myIndicator.parent, p, p);
			DisplayUtil.globalToLocal(mySprite.parent, p, p);
			mySprite.setX(p.x);
			mySprite.setY(p.y);
		}
		
		if (myDescriptionLabel != null) {
	
			// The label is applied, its wrap width is set, and it is applied again so that
			// getWidth reflects the new width before centring. Example: a 1080-wide stage at
			// uiScale 3 gives min(1020, 1800) = 1020.
			myDescriptionLabel.apply();
			myDescriptionLabel.getLabel().setMaxWidth(Math.min(stage.getWidth() - (20 * uiScale), 600 * uiScale));
			myDescriptionLabel.invalidate();
			myDescriptionLabel.apply();
			
			int x = (int)(stage.getWidth() / 2 - myDescriptionLabel.getWidth() / 2);
			int y;
			RsControl hudPanel = screen.getHud();
			// The HUD swipe offset is added to the panel height, so the label moves along with the
			// HUD while it is dragged.
			float swipeY = myTopHud.getSwipeController().getScrollX();
			y = (int) (hudPanel.getHeight() + swipeY);
			
			// On a landscape tablet the label is placed 50 * uiScale below the time bar instead.
			if (DeviceProfile.isTablet && !isPortrait) {
				TimeBar timeBar = screen.getTimeBarController().getView();
				y = (int) (timeBar.getY() + timeBar.getHeight() + 50 * uiScale);
			}
			
			if (myState == SWIPE_UP) {
				y = (int)(y + 50 * uiScale);
			}
			else {
				y = (int)(y + 100 * uiScale);
			}
			
			myDescriptionLabel.setX(x);
			myDescriptionLabel.setY(y);
		}
	}
	
	private void tickFinger() {
		float uiScale = myApp.getView().getStage().getUiManager().dpiScale;
		// One cycle lasts 2000 ms and is split by its fraction, time. From 0 to 0.2 the finger
		// presses at scale 1.3; from 0.2 to 0.4 it shrinks to 1.0; from 0.4 to 1 it slides from
		// myStartY to myEndY. Example: dt = 1500 gives time 0.75 and a slide fraction of 0.583
		// before easing.
		float speed = 1000 * 2;
		long t = System.currentTimeMillis();
		long dt = t - myStartMs;
		if (mySprite.isVisible()) {
			float time = Math.abs((dt % speed) / speed);
			
			float x = myBaseX;
			float y;
			float scale = 1;
			if (time < 0.2) {
				scale = 1.3f;
				y = myStartY;
			}
			else if (time < 0.4) {
				float scaleT = (time - 0.2f) / 0.2f;
				scale = 1.3f - scaleT * 0.3f;
				y = myStartY;
			}
			else {
				float t1 = (time - 0.4f) / 0.6f;
				t1 = myInterpolator.getInterpolation(t1);
				y = myStartY + t1 * (myEndY - myStartY);
			}
			mySprite.setX(x);
			mySprite.setY(y);
			mySprite.setScaleX(mySpriteScale * scale * uiScale);
			mySprite.setScaleY(mySpriteScale * scale * uiScale);
			
			// The HUD scrolls in step with the slide by (|t1 - 0.5| - 0.5) * 150. This is 0
			// outside the slide and reaches -75 halfway through; for example, time 0.7 gives t1 =
			// 0.5.
			float t1 = 1;
			if (time > 0.4 && time < 1) {
				t1 = (time - 0.4f);
				t1 /= 0.6f;
			}
			
			myTopHud.getSwipeController().setScrollX((Math.abs(t1 - 0.5f) - 0.5f) * 150);
			
		}
	}
	
	/**
	 * Eases the slide so the finger starts slowly and speeds up toward the end.
	 */
	private Interpolator myInterpolator = new AccelerateInterpolator();
}
