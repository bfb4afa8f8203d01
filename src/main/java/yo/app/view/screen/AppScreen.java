/*
 * Hosts the app's landscape stage together with a hud of controls (top hud, header, inspector
 * folder, forecast panel, time bar, dialog glass) and keeps the hud in step with the stage. Once
 * the stage field is set, afterPreload creates the stage, debug and touch controllers, subscribes
 * to landscape changes and resizes, then lets the subclass fill in its controllers through
 * doAfterPreload. Landscape events feed updateHudConflict, which turns the landscape's hud
 * conflict level into a screen Y for HudReadConflict. A hud swipe is a three-call sequence (start,
 * progress, finish) that drives the inspector folder's manual morphing. Disposal undoes the
 * subscriptions made in afterPreload.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.HudReadConflict;
import rs.lib.controls.RsControl;
import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBox;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.view.AppYoStageController;
import yo.app.view.DebugPanelController;
import yo.app.view.InspectorFolderController;
import yo.app.view.StageTouchController;
import yo.host.model.options.OptionsInspector;
import yo.host.view.YoStageController;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.eventBox.EventBox;
import yo.lib.ui.inspector.InspectorFolder;

/**
 * Subclasses must create the header, inspector folder, forecast panel and time bar controllers in
 * doAfterPreload, because setUiEnabled and the hud swipe methods use them without null checks.
 */
public abstract class AppScreen extends RsBox {
	/**
	 * Duration handed to the top hud's Y animator in setTopHudTargetY.
	 */
	public static final int FULL_HUD_ANIMATION_TIME = 250;
	public float verticalGap = 0;
	public float horizontalGap = 0;
	public YoStage yostage;
	protected CopyrightBar myCopyrightBar;
	
	/**
	 * Control where all hud controls live.
	 */
	private RsControl myHud;
	
	protected LiveButtonController myLiveButtonController;

	private TopHud myTopHud;
	protected DebugPanelController myDebugPanelController;
	protected RefreshSwitchController myRefreshSwitchController;
	protected EventBox myEventBox;
	protected HeaderController myHeaderController;
	protected InfoPanelController myInfoPanelController;
	protected ForecastPanelController myForecastPanelController;
	protected InspectorFolderController myInspectorFolderController;
	private YoStageController myYoStageController;
	
	protected TimeBarController myTimeBarController;
	protected DisplayObjectContainer myTimeBarContainer;
	
	/* Full hud motion animation. */
	private ObjectAnimator myFullHudAnimator;
	
	protected AlarmPromptController myAlarmPromptController;
	/**
	 * Landscape that currently holds the onLandscapeResize subscription, so the listener can be
	 * moved when the stage swaps landscapes and removed on dispose.
	 */
	private Landscape myTrackedLandscape;
	private StageTouchController myStageTouchController;
	protected TimeIndicatorController myTimeIndicatorController;
	private HudReadConflict myHudReadConflict;
	
	/**
	 * The dialog glass is a black quad at half alpha, made interactive so it takes pointer input
	 * itself; setDialogGlassVisible places it in the hud.
	 */
	public AppScreen(App app) {
		myApp = app;
		myDialogGlass = new Quad();
		myDialogGlass.setColor(0);
		myDialogGlass.setAlpha(0.5f);
		myDialogGlass.setInteractive(true);
	}

	/**
	 * Needs yostage and stage to be set before the call. The resize listener is attached to the
	 * current landscape here, because onLandscapeChange only fires on later swaps. The deferrer is
	 * applied last, after the subclass has finished setting up.
	 */
	public void afterPreload () {
		myDebugPanelController = new DebugPanelController(myApp);
		myDebugPanelController.afterPreload();
		
		myYoStageController = new AppYoStageController(yostage, myApp.getContext());
		myYoStageController.setAccelerometerController(myApp.getAccelerometerController());
		LandscapeLoadTask landscapeLoadTask = myApp.landscapeLoadTask;
		myYoStageController.afterPreload(landscapeLoadTask);
		myStageTouchController = new StageTouchController(myApp, stage);
		myStageTouchController.start();
		
		myHudReadConflict = new HudReadConflict();
		
		yostage.onLandscapeChange.add(onLandscapeChange);
		Landscape landscape = yostage.getLandscape();
		landscape.onResize.add(onLandscapeResize);
		myTrackedLandscape = landscape;
		
		doAfterPreload();
		
		getThreadController().getDeferrer().apply();
	}
	
	/**
	 * subclasses override to complete their initialization
	 */
	protected abstract void doAfterPreload ();
	
	@Override
	protected void doBeforeChildrenDispose() {
		// Listeners were only registered in afterPreload after this controller was created, so a
		// null controller means there is nothing to unsubscribe.
		if (myYoStageController != null) {
			yostage.onLandscapeChange.remove(onLandscapeChange);
			if (myTrackedLandscape != null) {
				myTrackedLandscape.onResize.remove(onLandscapeResize);
				myTrackedLandscape = null;
			}
			myYoStageController.dispose();
			myYoStageController = null;
		}
		
		if (myDebugPanelController != null) {
			myDebugPanelController.dispose();
			myDebugPanelController = null;
		}
		
		if (myRefreshSwitchController != null) {
			myRefreshSwitchController.dispose();
			myRefreshSwitchController = null;
		}
		
	}


	@Override
	protected void doDispose () {
		if (myStageTouchController != null) {
			myStageTouchController.dispose();
			myStageTouchController = null;
		}
		yostage = null; 
	}
	
	/**
	 * Called before afterPreload or after disposal, this logs a severe message and prints a stack
	 * trace instead of throwing.
	 */
	public void requestSleep () {
		if (myYoStageController == null) {
			D.severe("AppScreenController.requestSleep(), myYoStageController is null");
			new Exception().printStackTrace();
		}
		else {
			myYoStageController.requestSleep();
		}
	}
	
	public void releaseSleep () {
		if (myYoStageController == null) {
			D.severe("AppScreenController.releaseSleep(), myYoStageController is null\n" + "e..." + RsUtil.formatStackTrace(new Exception()));
			new Exception().printStackTrace();
		}
		else {
			myYoStageController.releaseSleep();
		}
	}
	
	/**
	 * Method which should be overriden. It actually executes UI enable/disable operations.  
	 */
	protected void doSetUiEnabled (boolean value) {
		D.severe("ViewController.doSetUiEnabled() is not overridden");
	}
	
	/**
	 * Touches the header, inspector folder, forecast panel and time bar. The inspector folder's
	 * view may not exist yet, so it alone is null-checked. The subclass hook runs last.
	 */
	public void setUiEnabled(boolean value) {
		apply();
	
		getTopHud().setInteractive(value);
		
		myHeaderController.requestView().setInteractive(value);
		InspectorFolder inspectorFolder = myInspectorFolderController.getView();
		if (inspectorFolder != null) {
			inspectorFolder.setInteractive(value);
		}
		myForecastPanelController.requestView().setInteractive(value);
		myTimeBarController.requestView().setInteractive(value);
		
		doSetUiEnabled(value);
	}
	
	/**
	 * Swipe state set in hudSwipeStart and read by hudSwipeProgress and hudSwipeFinish; it is only
	 * meaningful between a start and its finish.
	 */
	private boolean myHudSwipeHaveInspector;
	private float myHudSwipeStartPhase = 0;
	private float myHudSwipeInspectorStartPhase = 0;
	
	/**
	 * The inspector takes part only off phones or in portrait, and then only if it is already
	 * morphing or the options mark it visible. Its start phase is 1 when open and 0 when closed,
	 * or the current morph phase if a morph is under way. The forecast panel and time bar stay
	 * non-interactive until hudSwipeFinish.
	 */
	public void hudSwipeStart(float phase, boolean byGroup) {
		myHudSwipeStartPhase = phase;
		Boolean yes = stage.isPortraitOrientation();
		myHudSwipeHaveInspector = !DeviceProfile.isPhone || yes;
		if(myHudSwipeHaveInspector) {
			myHudSwipeHaveInspector = myInspectorFolderController.isMorphing() || OptionsInspector.isVisible();
		}
		if(myHudSwipeHaveInspector) {
			if (!byGroup) {
				myInspectorFolderController.getTemperatureIndicator().setExpandable(false);
			}
			myHudSwipeInspectorStartPhase = myInspectorFolderController.getView().isOpen() ? 1 : 0;
			if(myInspectorFolderController.isMorphing()) myHudSwipeInspectorStartPhase = myInspectorFolderController.getMorphingPhase();
			myInspectorFolderController.startManualMorphing(byGroup);
		}
		
		myForecastPanelController.requestView().setInteractive(false);
		myTimeBarController.requestView().setInteractive(false);
	}
	
	public void hudSwipeProgress(float phase) {
		myTimeBarController.getView().getCursor().setAlphaPhase(phase);
		if(myHudSwipeHaveInspector) {
			// The swipe delta is added to the inspector's start phase and clamped to 0..1. For
			// example, a start of 0, a swipe from 0.2 to 0.6 gives 0.4; a start of 1, a swipe from
			// 0.2 to 0.5 gives 1.3, which clamps to 1.
			float phase1 = myHudSwipeInspectorStartPhase + phase - myHudSwipeStartPhase;
			phase1 = Math.min(1, Math.max(0, phase1));
			myInspectorFolderController.setMorphingPhase(phase1);
		}
	}
	
	public void hudSwipeFinish() {
		if(myHudSwipeHaveInspector) {
			myHudSwipeHaveInspector = false;
			float phase = myInspectorFolderController.getMorphingPhase();
			// At exactly 0 or 1 the morph is already settled; otherwise it animates to the nearer
			// end, so 0.6 opens and 0.5 closes.
			if(phase == 0 || phase == 1) myInspectorFolderController.finishManualMorphing();
			else {
				boolean open = phase > 0.5;
				myInspectorFolderController.startMorphingAnimation(open);
			}
		}
		
		myForecastPanelController.requestView().setInteractive(true);
		myTimeBarController.requestView().setInteractive(true);
	}
	
	public App getApp() {
		return myApp;
	}
	
	public LiveButtonController getLiveButtonController() {
		return myLiveButtonController;
	}
	
	public InspectorFolderController getInspectorFolderController() {
		return myInspectorFolderController;
	}
	
	public DebugPanelController getPanelDebugController() {
		return myDebugPanelController;
	}
	
	/**
	 * Created on first use, so getTopHud and setDialogGlassVisible can be called in any order.
	 */
	public RsControl getHud() {
		if (myHud == null) {
			myHud = new RsControl();
			myHud.name = "hud";
		}
		return myHud;
	}
	
	public TopHud getTopHud() {
		if (myTopHud == null) {
			myTopHud = new TopHud(this);
			myTopHud.name = "topHud";
			getHud().addChild(myTopHud);
			
		}
		return myTopHud;
	}
	
	/**
	 * NaN never compares equal, so the first setTopHudTargetY call always gets past the early
	 * return.
	 */
	private float myFullHudTargetY = Float.NaN;
	protected App myApp;

	/**
	 * Glass which covers the app screen while a dialog is shown.
	 */
	protected Quad myDialogGlass;

	/**
	 * The first call creates the animator and snaps the top hud straight to the target, so there
	 * is no visible slide in from its old Y. Later calls retarget the animator and restart it from
	 * the current Y, cancelling any run in progress.
	 */
	protected void setTopHudTargetY(float targetY) {
		if (myFullHudTargetY == targetY) {
			return;
		}
		myFullHudTargetY = targetY;
		if (myFullHudAnimator == null) {
			ObjectAnimator a = ObjectAnimator.ofFloat(getTopHud(), "y");
			a.setDuration(FULL_HUD_ANIMATION_TIME);
			myFullHudAnimator = a;
			getTopHud().setY(targetY);
		}
		myFullHudAnimator.setFloatValues(targetY);
		if (myFullHudAnimator.isRunning()) {
			myFullHudAnimator.cancel();
		}
		myFullHudAnimator.start();
	}
	
	public HeaderController getHeaderController() {
		return myHeaderController;
	}
	
	public ForecastPanelController getForecastPanelController() {
		return myForecastPanelController;
	}
	
	public TimeBarController getTimeBarController() {
		return myTimeBarController;
	}
	
	public StageTouchController getStageTouchController() {
		return myStageTouchController;
	}
	
	public AlarmPromptController getAlarmPromptController() {
		return myAlarmPromptController;
	}
	
	public TimeIndicatorController getTimeIndicatorController() {
		return myTimeIndicatorController;
	}
	
	public void setDialogGlassVisible(boolean visible) {
		// Index just after the top hud in the hud's children, so the glass is stacked directly
		// above the top hud.
		int i = getHud().children.indexOf(getTopHud()) + 1;
		DisplayUtil.nest(getHud(), myDialogGlass, visible, i);
		invalidate();
	}
	
	private EventListener onLandscapeChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			Landscape landscape = yostage.getLandscape();
			// Moves the resize subscription from the old landscape to the new one, so resizes of a
			// replaced landscape no longer trigger updates.
			if (myTrackedLandscape != landscape) {
				if(myTrackedLandscape != null) myTrackedLandscape.onResize.remove(onLandscapeResize);
				myTrackedLandscape = landscape;
				landscape.onResize.add(onLandscapeResize);
			}
			updateHudConflict();
		}

	};
	
	private EventListener onLandscapeResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateHudConflict();
		}
	};
	
	/**
	 * A conflict level of -1 is passed through as -1. Otherwise the level is scaled by the vector
	 * scale, offset by the negative land height, scaled by the content scale and measured up from
	 * the screen bottom. For example, h=1000, land height 400, vector scale 1, level 100 and
	 * content scale 2 give 1000 + (-400 + 100) * 2 = 400.
	 */
	private void updateHudConflict() {
		Landscape landscape = yostage.getLandscape();
		LandPart land = landscape.getLand();
		int conflictY = landscape.info.getHudConflictLevel();
		int y;
		if(conflictY == -1) y = -1; else {
			float h = getHeight();
			float scale = landscape.getContentScale();
			float min = -land.getHeight();
			y = (int)(h + (min + landscape.getVectorScale() * conflictY) * scale);
		}
		myHudReadConflict.setGlobalY(y);
	}
	
	public HudReadConflict getHudReadConflict() {
		return myHudReadConflict;
	}
}
