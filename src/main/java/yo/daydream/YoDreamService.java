/*
 * Shows the app's scene as an Android daydream. On attaching to its window, the service applies
 * the stored dream options, builds a DaydreamApp and preloads it into its layout. Dreaming start
 * and stop map to the app's onStart and onStop. Once the app has started, work moves to the GL
 * thread to hook the stage-detach callback and, except on TV, the location button, which opens
 * MainActivity and ends the dream. A destroy flag, checked under the service's monitor, keeps late
 * GL-thread work away from the disposed app.
 */
package yo.daydream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.service.dreams.DreamService;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.d;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;

@SuppressLint ("NewApi")
public class YoDreamService extends DreamService {

	private DaydreamApp myApp;

	private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
		public void onEvent (Event e)
		{
			afterLaunchWaitScreenShown();
		}
	};

	private EventListener onAfterAppStart = new EventListener() {
		public void onEvent (Event e)
		{
			afterAppStart();
		}
	};

	private EventListener onLocationButtonAction = new EventListener() {
		public void onEvent (Event e)
		{
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run ()
				{
					RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
						public void run()
						{
							Intent intent = new Intent();
							// NEW_TASK is required because the activity is started from a service
							// rather than from an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(YoDreamService.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					});
				}
			});
		}
	};
	
	private EventListener onAdTapped = new EventListener () {
		public void onEvent (Event e)
		{
			finish();
		};
	};

	private boolean myIsDestroyRequested = false;
	// Set on the GL thread in glAfterAppStart; detach reads it to know whether a location listener
	// may need removing.
	private boolean myIsStartedInGlThread = false;

	@Override
	public void onCreate ()
	{
		super.onCreate();
	}

	@Override
	public void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		// Interactive mode lets touches reach the scene instead of waking the device out of the
		// dream.
		setInteractive(true);
		setFullscreen(OptionsDream.isFullscreen());
		// Night mode keeps the screen dim by clearing the bright flag.
		setScreenBright(!OptionsDream.isNightMode());

		d tracker = Host.geti().getTracker();
		tracker.a(DeviceProfile.isTv ? "TvDaydream" : "Daydream");
		tracker.a(new b_2.a_2().a());

		setContentView(R.layout.daydream);
		myApp = new DaydreamApp(this);
		myApp.setRole(2);
		myApp.onCreate();
		float soundVolume = OptionsDream.getSoundVolume();
		myApp.getSoundManager().setVolume(soundVolume);

		myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.add(onAfterAppStart);
		myApp.onAdTapped.add(onAdTapped);

		RelativeLayout mainContent = (RelativeLayout)findViewById(R.id.main_content);
		myApp.preload(mainContent);
	}

	@Override
	public void onDetachedFromWindow ()
	{
		// This shares a lock with the GL-thread task in afterAppStart, so that task either has
		// finished hooking listeners or will see the flag and skip.
		synchronized (this) {
			myIsDestroyRequested = true;
			if(myIsStartedInGlThread && !DeviceProfile.isTv) {
				myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.remove(onLocationButtonAction);
			}
		}
		myApp.dispose();
		myApp = null;

		super.onDetachedFromWindow();
	}

	private void afterLaunchWaitScreenShown ()
	{
	}

	public void afterAppStart ()
	{
		if(myIsDestroyRequested) return;
		// The flag is checked again inside the task because the service may be detached before the
		// GL thread runs it.
		myApp.glThreadController.queueEvent(new Runnable() {
			public void run ()
			{
				synchronized (YoDreamService.this) {
					if(myIsDestroyRequested) return;
					glAfterAppStart();
				}
			}
		});
	}

	private void glAfterAppStart ()
	{
		// Whatever thread runs this callback, finish is posted to the main thread.
		myApp.getController().onSingleStageDetach = new Runnable() {
			public void run()
			{
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					public void run ()
					{
						finish();
					}
				});
				
			}
		};
		myIsStartedInGlThread = true;
		if(DeviceProfile.isTv) return;
		myApp.getView().screen.getHeaderController().getLocationButtonController().onAction.add(onLocationButtonAction);
		
	}

	@Override
	public void onDreamingStarted ()
	{
		super.onDreamingStarted();
		D.p("onDreamingStarted()");
		// A dream start that arrives after detach would otherwise hit the nulled myApp.
		if(myIsDestroyRequested) return;
		myApp.onStart();
	}

	@Override
	public void onDreamingStopped ()
	{
		D.p("onDreamingStopped()");
		if(myIsDestroyRequested) return;
		myApp.onStop();
		super.onDreamingStopped();
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(myIsDestroyRequested) return;
		myApp.onConfigurationChanged();
	}

}
