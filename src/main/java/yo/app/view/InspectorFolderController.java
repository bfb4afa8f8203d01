/*
 * Builds one InspectorFolder around the given Inspector and TemperatureIndicator, and keeps it
 * open only while the full HUD and the inspector-visibility option are on, and on phones only in
 * portrait orientation. Opening and closing is a morph phase from 0 (closed) to 1 (open). The
 * phase is either set from outside between startManualMorphing and finishManualMorphing, or
 * advanced by a timer from startMorphingAnimation. Both paths feed setMorphingPhase and end in
 * finishMorphing. On phones the same phase also slides the time indicator and live button.
 * createView must run first, and dispose removes every listener it added.
 */
package yo.app.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.transition.CoordinateTransition;
import rs.lib.util.Timer;

import yo.app.view.screen.AppScreen;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsInspector;
import yo.host.model.options.OptionsUi;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.TimeIndicator;
import yo.lib.ui.inspector.Inspector;
import yo.lib.ui.inspector.InspectorFolder;

public class InspectorFolderController {
	private InspectorFolder myFolder;
	private AppScreen myHost;
	private Inspector myInspector;
	private MomentModel myMomentModel;
	private TemperatureIndicator myTemperatureIndicator;

	private EventListener afterInspectorInit = new EventListener() {
		@Override public void onEvent (Event e) {
			// The swipe controller is used only after the inspector has initialized, so the scroll
			// listener is attached here rather than in createView.
			myInspector.getSwipeController().onScrollX.add(onContainerSwipeScroll);
		}
	};

	private EventListener onOptionsChange = new EventListener() {
		@Override public void onEvent (Event e) {
			myHost.getThreadController().queueEvent(new Runnable() {
				public void run() {

					updateOpenState(false);
				}

			});
		}
	};

	/**
	 * Direction of the morph last started; onAction reverses it when tapped mid-animation.
	 */
	private boolean myIsExpanding;
	private long myLastMs;
	private Timer myAnimationTimer;




	private EventListener onMomentModelChange = new EventListener() {
		@Override public void onEvent(Event e) {

		}
	};

	private boolean myIsMorphing;
	private CoordinateTransition myLiveButtonTransition;
	private CoordinateTransition myTimeIndicatorTransition;


	public InspectorFolderController (AppScreen host) {
		myHost = host;
	}


	public InspectorFolder createView(Inspector inspector, TemperatureIndicator temperatureIndicator)
	{
		// Later calls return the existing folder without adding listeners again.
		if (myFolder != null) return myFolder;

		myMomentModel = myHost.getApp().getModel().getMomentModel();

		myInspector = inspector;
		myTemperatureIndicator = temperatureIndicator;


		myFolder = new InspectorFolder(myInspector, myTemperatureIndicator);
		myFolder.init();

		myFolder.setHudReadConflict(myHost.getHudReadConflict());
		updateOpenState(true);
		myFolder.onAction.add(onAction);
		Options.geti().onChange.add(onOptionsChange);
		myHost.stage.onResize.add(onStageResize);
		myMomentModel.onChange.add(onMomentModelChange);
		myInspector.afterInit.add(afterInspectorInit);

		myAnimationTimer = new Timer(1L);


		return myFolder;
	}

	public void dispose ()
	{
		if (myFolder != null) {
			// Stopping the timer first keeps tick from running after disposal, and an unfinished
			// morph is settled open or closed.
			if (myIsMorphingAnimation) stopMorphingAnimation();
			if (myIsMorphing) finishMorphing();

			myMomentModel.onChange.remove(onMomentModelChange);
			Options.geti().onChange.remove(onOptionsChange);
			myHost.stage.onResize.remove(onStageResize);
			myInspector.afterInit.remove(afterInspectorInit);
			myFolder.onAction.remove(onAction);
			if (myInspector.isInitialized()) myInspector.getSwipeController().onScrollX.remove(onContainerSwipeScroll);
			myFolder.dispose();
			myFolder = null;
		}
	}

	/**
	 * When the computed state differs from the folder, the folder is switched and the phase
	 * snapped to 1 or 0 only if forced or on a phone; otherwise the host is only invalidated and
	 * reapplied. Example: a phone turned to landscape gives isOpen false, so an open folder closes
	 * at phase 0.
	 */
	private void updateOpenState(boolean isForce)
	{
		boolean isOpen = true;
		boolean isFullHud = OptionsUi.isFullHud();
		isOpen = isFullHud && OptionsInspector.isVisible();
		Boolean isPortrait = myHost.stage.isPortraitOrientation();
		if (DeviceProfile.isPhone)
		{
			isOpen = isOpen && isPortrait;
		}

		if (myFolder.isOpen() != isOpen)
		{
			if (isForce || DeviceProfile.isPhone)
			{
				myFolder.setOpen(isOpen);
				setMorphingPhase(isOpen ? 1 : 0);
			}
			myHost.invalidate();
			myHost.apply();
		}
	}


	public InspectorFolder getView()
	{
		return myFolder;
	}

	/**
	 * The phone transitions hold their start until phase 0.2 and reach their finish at 0.7, via
	 * (phase - 0.2) * 2 clamped to 0..1; phase 0.45 gives 0.5.
	 */
	public void setMorphingPhase(float phase)
	{
		myMorphingPhase  = phase;
		myFolder.setMorphingPhase(phase);

		if (myTimeIndicatorTransition != null )
		{
			float phase1 = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
			myTimeIndicatorTransition.setPhase(phase1);
		}

		if (myLiveButtonTransition != null)
		{
			float phase2 = (float)Math.min(1, Math.max(0, (phase - 0.2) * 2));
			myLiveButtonTransition.setPhase(phase2);
		}
	}


	/**
	 * A grab during a running animation stops it and keeps the current morph and phase rather than
	 * restarting from an end.
	 */
	public void startManualMorphing(boolean isExpanding)
	{
		if (myIsMorphing) {
			if (myIsMorphingAnimation) stopMorphingAnimation();
			return;
		}
		startMorphing(isExpanding);
	}

	public float getMorphingPhase()
	{
		return myMorphingPhase;
	}


	public void finishManualMorphing()
	{
		finishMorphing();
	}

	/**
	 * The folder ends open only when the phase is above 0.5, so exactly 0.5 closes it.
	 */
	public void finishMorphing()
	{
		myIsMorphing = false;
		boolean isExpanded = myMorphingPhase > 0.5f;
		myFolder.setOpen(isExpanded);
		myFolder.finishManualMorph();

	}

	private void startMorphing(boolean isExpanding)
	{
		myIsMorphing = true;
		myIsExpanding= isExpanding;

		// Cleared so that on tablets, or with a hidden live button, setMorphingPhase finds null
		// and moves nothing left over from an earlier morph.
		myTimeIndicatorTransition = null;
		myLiveButtonTransition = null;

		myFolder.startManualMorph(isExpanding);

		float uiDensityScale = myFolder.stage.getUiManager().dpiScale;
		if (DeviceProfile.isPhone)
		{
			TimeIndicator view = myHost.getTimeIndicatorController().getView();
			myTimeIndicatorTransition = new CoordinateTransition(view);
			myTimeIndicatorTransition.setStart(myHost.horizontalGap, view.getY());
			// The finish x puts the indicator its own width plus 60 density-scaled units left of x
			// = 0.
			myTimeIndicatorTransition.setFinish(- view.getWidth() - 60 * uiDensityScale, view.getY() );

			RsButton liveButton = myHost.getLiveButtonController().getView();
			if (liveButton != null && liveButton.isVisible())
			{
				myLiveButtonTransition = new CoordinateTransition(liveButton);
				float startY = view.getY() + view.getHeight() + myHost.horizontalGap;
				if (RsLocale.rtl)
				{
					// In right-to-left layouts the button starts below the temperature indicator
					// instead, with an extra 30 density-scaled units.
					startY = getView().getY() +  myTemperatureIndicator.getHeight() + myHost.horizontalGap + uiDensityScale * 30;
				}
				myLiveButtonTransition.setStart(liveButton.getX(), startY);
				Inspector inspector = myFolder.getFullView();
				// the live button ends up just below the fully opened inspector
				myLiveButtonTransition.setFinish(liveButton.getX(), myFolder.getY() + inspector.getHeight() + myHost.horizontalGap);
			}
		}
	}


	/**
	 * Only the speed's sign follows the direction, so a call during a running animation just
	 * reverses it. A fresh animation starts from the closed or open end when nothing is morphing,
	 * or from the current phase of a manual morph. At 0.004 per millisecond a full run takes 250
	 * ms.
	 */
	public void startMorphingAnimation(boolean isExpanding)
	{
		myMorphingAnimationSpeed = (isExpanding ? 1 : -1)*Math.abs(myMorphingAnimationSpeed);
		myIsExpanding = isExpanding;
		if (!myIsMorphingAnimation)
		{
			myIsMorphingAnimation = true;

			if (!myIsMorphing)
			{
				startMorphing(isExpanding);
				myMorphingAnimationPhase = isExpanding ? 0 : 1;
			}
			else
			{
				myMorphingAnimationPhase = myMorphingPhase;
			}
			myAnimationTimer.onTick.add(tick);
			myLastMs = System.currentTimeMillis();
			myAnimationTimer.start();
		}
	}

	private void stopMorphingAnimation()
	{
		if (myIsMorphingAnimation) {
			myAnimationTimer.stop();
			myAnimationTimer.onTick.remove(tick);
			myIsMorphingAnimation = false;
		}
	}

	/**
	 * Order matters: the timer stops before the folder is settled, and the option is then written
	 * from the final phase.
	 */
	private void finishMorphingAnimation() {
		stopMorphingAnimation();
		finishMorphing();
		onMorphingAnimationFinish();
	}

	private void onMorphingAnimationFinish ()
	{
		// Only animations started by onAction write the visibility option, queued to the main
		// thread.
		if (myModelMorphingAnimation) {
			myModelMorphingAnimation = false;
			final boolean isOpen = myMorphingPhase > 0.5f;
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override public void run() {
					OptionsInspector.setVisible(isOpen);
				}
			});
		}
	}

	private boolean myIsTransparent = false;
	private float myMorphingPhase = 0;

	private boolean myModelMorphingAnimation = false;
	private boolean myIsMorphingAnimation = false;
	private float myMorphingAnimationPhase = 0;
	private float myMorphingAnimationSpeed = 0.004f;
	private Interpolator myMorphingAnimationInterpolator = new AccelerateDecelerateInterpolator();

	public boolean isMorphingAnimation() {
		return myIsMorphingAnimation;
	}

	private EventListener onStageResize = new EventListener() {
		@Override public void onEvent (Event e) {
			updateOpenState(false);
		}
	};


	private EventListener onContainerSwipeScroll = new EventListener() {
		@Override public void onEvent(Event e) {
			myFolder.cancelPress();
		}
	};

	private EventListener onAction = new EventListener() {
		@Override public void onEvent (Event e) {
			// Taps are ignored during a manual morph but accepted with no morph or during an
			// animation.
			if (!myIsMorphing || myIsMorphingAnimation)
			{
				if (!OptionsUi.isFullHud())
				{
					myHost.getTopHud().revealSwipe();
				}
				else
				{
					boolean m = !myFolder.isOpen();
					// Mid-animation the target is the opposite of the current direction, so a
					// second tap reverses it.
					if (myIsMorphing)
					{
						m = !myIsExpanding;
					}
					myModelMorphingAnimation = true;
					startMorphingAnimation(m);
				}
			}
		}
	};

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent (Event e) {
			boolean ok = false;
			long now = System.currentTimeMillis();
			long dt = now - myLastMs;
			myLastMs = now;
			// Progress follows real elapsed time, e.g. dt 16 ms adds 0.064. It stays linear and is
			// eased only on the way to setMorphingPhase. Reaching an end applies that final phase
			// before finishing.
			myMorphingAnimationPhase += myMorphingAnimationSpeed*dt;
			if (myMorphingAnimationSpeed > 0)
			{
				if (myMorphingAnimationPhase > 1) {
					myMorphingAnimationPhase = 1;
					ok = true;
				}
			}
			else
			{
				if (myMorphingAnimationPhase < 0) {
					myMorphingAnimationPhase = 0;
					ok = true;
				}
			}

			float phase = myMorphingAnimationInterpolator.getInterpolation(myMorphingAnimationPhase);
			setMorphingPhase(phase);
			if (ok)
				finishMorphingAnimation();
		}
	};


	public Inspector getInspector() {
		return myInspector;
	}


	public TemperatureIndicator getTemperatureIndicator() {
		return myTemperatureIndicator;
	}


	public boolean isMorphing()
	{
		return myIsMorphing;
	}

}
