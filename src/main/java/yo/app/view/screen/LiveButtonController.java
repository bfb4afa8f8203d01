/*
 * Shows a LIVE button while the displayed moment is not live and no live transition is pending.
 * The button slides along x between a visible and a hidden position with a 500 ms animation.
 * Moment changes drive updateLiveButton, which flips the visibility flag and picks the target x;
 * the host supplies both positions. The view is built lazily, and an interactive setting made
 * before it exists is stored until then. A tap stops stage touch handling and asks the moment
 * controller to go live.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.lib.model.location.moment.MomentModel;

public class LiveButtonController {
	private boolean myIsVisible;
	private RsButton myView;
	private ObjectAnimator myXAnimator;
	private AppScreen myHost;
	private int myVisibleX = 0;
	private int myInvisibleX = 0;
	/**
	 * Starts as NaN, so the first setTargetX call never matches it and always proceeds.
	 */
	private float myTargetX = Float.NaN;
	/**
	 * Holds values from setInteractive given before the view exists; createView applies it.
	 */
	private boolean myInitInteractive = true;
	public LiveButtonController(AppScreen host) {
		myHost = host;
		MomentModel momentModel = myHost.getApp().getModel().getMomentModel();
		momentModel.moment.onChange.add(onModelMomentChange);
		myHost.getApp().getMomentController().onLiveTransitionStateChange.add(onLiveTransitionStateChange);
		if (D.debug) {
			RsLocale.onChange.add(onLocaleChange);
		}
		D.logLiveButton("LiveButtonController()");
	}

	public void dispose() {
		myHost.getApp().getModel().getMomentModel().moment.onChange.remove(onModelMomentChange);
		myHost.getApp().getMomentController().onLiveTransitionStateChange.remove(onLiveTransitionStateChange);
		if (D.debug) {
			RsLocale.onChange.remove(onLocaleChange);
		}
	}
	
	public RsButton createView() {
		D.logLiveButton("LiveButtonController.createView()");
		
		RsButton b = new RsButton();
		myView = b;
		// Starts hidden; the animator listener shows the view when a slide begins.
		myView.setVisible(false);
		b.name = "yo-live-button";
		b.touchTransparent = true;
		b.init();
		b.setHudReadConflict(myHost.getHudReadConflict());
		b.onAction.add(onLiveAction);
		b.setInteractive(myInitInteractive);
		
		b.getLabel().setText(RsLocale.get("LIVE"));
		return b;
	}
	
	private void updateButtonText() {
		getView().getLabel().setText(RsLocale.get("LIVE"));
		getView().invalidate();
	}
	
	private void updateLiveButton() {
		MomentModel momentModel = myHost.getApp().getModel().getMomentModel();
		// For example, a moment that is not live with no pending transition gives true, while a
		// pending transition keeps the button hidden even though the moment is not live.
		boolean isVisible = !momentModel.moment.isLive() && !myHost.getApp().getMomentController().isLiveTransitionPending();
		
		if (myIsVisible == isVisible) return;
		myIsVisible = isVisible;
		myHost.invalidate();
		if (myIsVisible) {
			if (myView == null) {
				createView();
			}
			myView.setFocusable(true);
			// The slide in starts only once the view is attached to a parent.
			if (myView.parent != null) {
				setTargetX(myVisibleX);
			}
		}
		else {
			if (myView != null) {
				myView.setFocusable(false);
				setTargetX(myInvisibleX);
			}
		}
	}
	
	public boolean isVisible() {
		return myIsVisible;
	}

	/**
	 * The first call creates the animator and places the view at x directly, with no animation.
	 * Later calls retarget the animator and restart it, cancelling any running slide first.
	 */
	private void setTargetX(float x) {
		if (myTargetX == x) return;
		myTargetX = x;
		if (myXAnimator == null) {
			ObjectAnimator a = ObjectAnimator.ofFloat(myView, "x");
			a.setDuration(500);
			myXAnimator = a;
			myView.setX(x);
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator a) {
					myView.setVisible(true);
				}
				@Override
				public void onAnimationEnd(Animator a) {
					// At the end the view stays shown only if the button is still meant to be
					// visible, so a hide slide ends hidden.
					myView.setVisible(myIsVisible);
				}
				@Override
				public void onAnimationCancel(Animator a) {}
				@Override
				public void onAnimationRepeat(Animator a) {}
			});
		}
		else {
			myXAnimator.setFloatValues(x);
			if (myXAnimator.isRunning()) {
				myXAnimator.cancel();
			}
			myXAnimator.start();
		}
	}
	
	public RsButton getView() {
		return myView;
	}

	/**
	 * Before createView the value is stored; after it, the value goes straight to the view.
	 */
	public void setInteractive(boolean b) {
		if (myView == null) {
			myInitInteractive = b;
		} else {
			myView.setInteractive(b);
		}
	}
	
	private final EventListener onLiveTransitionStateChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
		}
	};
	
    private EventListener onModelMomentChange = new EventListener() {

		@Override
		public void onEvent(Event x) {
			updateLiveButton();
		}
	};
	
	private EventListener onLocaleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myHost.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					updateButtonText();
				}
			});
		}
	};
	
	private EventListener onLiveAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myHost.getApp().getView().screen.getStageTouchController().stop();
			myHost.getApp().getMomentController().goLive();
			if (DeviceProfile.isTv && myView.isFocused()) {
				// move focus from this button to the forecast panel
				myHost.getForecastPanelController().getView().setFocused(true);
			}
		}
	};

	/**
	 * Retargets at once only while the button is visible; otherwise the new x takes effect at the
	 * next flip to visible.
	 */
	public void setVisibleX(int x) {
		if (myVisibleX == x) return;
		myVisibleX = x;
		if (myIsVisible) {
			setTargetX(x);
		}
	}

	/**
	 * Retargets at once only while the button is hidden; otherwise the new x takes effect at the
	 * next flip to hidden.
	 */
	public void setInvisibleX(int x) {
		if (myInvisibleX == x) return;
		myInvisibleX = x;
		if (!myIsVisible) {
			setTargetX(x);
		}
	}
}
