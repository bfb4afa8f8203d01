/*
 * Chooses which guide to show after the app starts and chains some of them together.
 * afterAppStart() walks a priority list and starts at most one guide: location search when no home
 * location is set, then the time-swipe, inspector and landscape tutorials, and after that one-shot
 * alerts or tutorials. The finish listeners dispose the finished guide, clear myCurrentGuide and,
 * unless it was cancelled, start the next step of the chain: location search leads to time swipe,
 * which leads to the inspector tutorial, which leads to landscape selection.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.b_2;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.MobileFragment;
import yo.app.activity.NewLandscapeAlertInfo;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsInspector;

public class GuideController {
	private final MobileFragment myMobileFragment;
	private Guide myCurrentGuide;

	public GuideController(MobileFragment owner) {
		myMobileFragment = owner;
	}

	public void afterAppStart() {
		// A missing home location takes priority over everything else, on TV too.
		if (Host.geti().getModel().getLocationManager().getHomeId() == null) {
			myCurrentGuide = new InitialLocationSearchGuide(this);
			myCurrentGuide.onFinsih.add(onInitialLocationSearchGuideFinish);
			myCurrentGuide.start();
		} else if(!DeviceProfile.isTv) {
			if (!OptionsGeneral.isTutorialComplete()) {
				myCurrentGuide = new TimeSwipeGuide(this);
				myCurrentGuide.onFinsih.add(onTimeSwipeFinish);
				myCurrentGuide.start();
			}
			else if (!OptionsGeneral.isTutorialInspectorComplete() && !OptionsInspector.isVisible()) {
				myCurrentGuide = new InspectorTutorialGuide(this);
				myCurrentGuide.onFinsih.add(onInspectorTutorialFinish);
				myCurrentGuide.start();
			}
			else if (!OptionsGeneral.wasLandscapeButtonTapped() && !OptionsGeneral.wasAnyLandscapeSelected()) {
				// No finish listener is added, so the chain stops after this guide.
				myCurrentGuide = new SelectLandscapeGuide(this);
				myCurrentGuide.start();
			}
			else {
				boolean isOnExternalStorageDevice = myMobileFragment.isInstalledOnExternalStorage();
				// The flag is passed on as the string "true" or "false".
				Host.geti().getTracker().a(new b_2.b_3()
						.a("externalStorage")
						.b(Boolean.toString(isOnExternalStorageDevice))
						.a()
				);
				if (OptionsGeneral.isShowExternalStorageAlert() && isOnExternalStorageDevice) {
					myCurrentGuide = new ExternalStorageAlertGuide(this);
					myCurrentGuide.start();
				}
				else {
					NewLandscapeAlertInfo alertInfo = MobileFragment.AMERICANA_ALERT_INFO;
					// A landscape counts as new when it was never selected and the install came
					// before its release, e.g. install code 500 and release code 600.
					boolean hasNewLandscape = !OptionsGeneral.wasNativeLandscapeSelected(alertInfo.landscapeId) && OptionsGeneral.getInstallVersionCode() < alertInfo.releaseVersionCode;
					if (hasNewLandscape) {
						// Started without being stored in myCurrentGuide and without a finish
						// listener.
						new NewLandscapeAlertGuide(this, alertInfo).start();
					} else if ((OptionsGeneral.wasHudSwipedUp() && OptionsGeneral.wasHudSwipedDown()) || OptionsGeneral.getLaunchCount() < 2) {
						if (!HostModel.AVOID_STORE_LINKING && !OptionsGeneral.isRateOfferSeen() && !OptionsGeneral.isRateClickedExpired() && HostModel.isFree() && (OptionsGeneral.getLaunchCount() >= OptionsGeneral.getNextRateOfferLaunchCount())) {
							myCurrentGuide = new RateGuide(this);
							myCurrentGuide.start();
						}
					} else {
						myCurrentGuide = new HudSwipeTutorialGuide(this);
						myCurrentGuide.start();
					}
				}
			}
		}
	}

	private EventListener onInitialLocationSearchGuideFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			D.p("onInitialLocationSearchGuideFinish(), cancelled=" + myCurrentGuide.isCancelled());
			// Read before dispose(), because the guide is dropped right after.
			boolean isCancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if(isCancelled || DeviceProfile.isTv) return;

			boolean isTutorialComplete = OptionsGeneral.isTutorialComplete();
			if (isTutorialComplete) return;
			TimeSwipeGuide tsg = new TimeSwipeGuide(GuideController.this);
			// Set before start() so the guide starts with it already in place.
			tsg.instant = true;
			myCurrentGuide = tsg;
			myCurrentGuide.onFinsih.add(onTimeSwipeFinish);
			myCurrentGuide.start();
		}
	};

	private EventListener onTimeSwipeFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			boolean isCancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if(isCancelled) return;
			boolean isTutorialInspectorComplete = OptionsGeneral.isTutorialInspectorComplete();
			if (isTutorialInspectorComplete) return;
			if (OptionsInspector.isVisible()) return; 
			myCurrentGuide = new InspectorTutorialGuide(GuideController.this);
			myCurrentGuide.onFinsih.add(onInspectorTutorialFinish);
			myCurrentGuide.start();
		}
	};
	
	private EventListener onInspectorTutorialFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			boolean isCancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if(isCancelled) return;
			if (OptionsGeneral.wasLandscapeButtonTapped()) return;
			if (OptionsGeneral.wasAnyLandscapeSelected()) return;
			myCurrentGuide = new SelectLandscapeGuide(GuideController.this);
			myCurrentGuide.start();
		}
	};
	

	/**
	 * Disposing a running guide cancels it, which fires its finish listener before it is cleared
	 * here.
	 */
	public void dispose() {
		if (myCurrentGuide != null) {
			myCurrentGuide.dispose();
			myCurrentGuide = null;
		}
	}

	public MobileFragment getMobileFragment() {
		return myMobileFragment;
	}

	private void openExternalStorageAlert() {

		final View view = View.inflate(myMobileFragment.getActivity(), R.layout.alert_check_box, null);
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_checkbox);
		// The box starts checked, and OK stores its state; closing the dialog without OK leaves
		// the option unchanged, so the alert shows again next time.
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.get("Show again"));
				
		AlertDialog.Builder builder = new AlertDialog.Builder(myMobileFragment.getActivity());
		String title = RsLocale.get("YoWindow installed on an external storage.");
		String message = RsLocale.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
		builder.setMessage(message)
				.setView(view)
				.setCancelable(true)
				.setTitle(title)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						OptionsGeneral.setShowExternalStorageAlert(checkBox.isChecked());
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private class HudSwipeTutorialGuide extends IdleGuide {

		public HudSwipeTutorialGuide(GuideController controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			// Hands the tutorial to the fragment and finishes at once, so this guide ends as soon
			// as it launches.
			GuideController.this.myMobileFragment.startHudSwipeTutorial();
			finish();
		}

	}

	private class ExternalStorageAlertGuide extends IdleGuide {

		public ExternalStorageAlertGuide(GuideController controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			openExternalStorageAlert();
			finish();
		}

	}

	private class RateGuide extends IdleGuide {

		public RateGuide(GuideController controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			GuideController.this.myMobileFragment.getFiveStarDialogController().show(false);
			finish();
		}
	}

	private class InspectorTutorialGuide extends IdleGuide {

		public InspectorTutorialGuide(GuideController controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			// The tutorial controller is reached on the GL thread; each hop first checks
			// isDestroyRequested() and stops if the fragment is going away.
			getApp().glThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					if (isDestroyRequested()) return;
					TutorialInspectorTouchController c = getApp().getController().requestTutorialInspectorController();
					c.onFinish.add(onControllerFinish);
					c.start();
				}
			});
		}

		private EventListener onControllerFinish = new EventListener() {
			
			@Override
			public void onEvent(Event e) {
				if (isDestroyRequested()) return;
				// Unsubscribes itself so later runs of the same controller do not call this guide
				// again.
				getApp().getController().requestTutorialInspectorController().onFinish.remove(this);
				// finish() works with activity signals, so it is moved back to the main thread.
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						if (isDestroyRequested()) return;
						finish();
					}
				});
			}
		};
	}
}
