/*
 * Runs the full MobileApp in an ordinary full-screen activity. onCreate builds the app, puts its
 * GL view into the main content layout and subscribes to two app events, hiding the splash view
 * once the launch wait screen has shown. Pause and resume are passed on to the app, and a destroy
 * flag makes later callbacks return early.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.R;
import yo.app.activity.MobileApp;
import yo.app.view.AppGLSurfaceView;

public class DreamTestActivity extends AppCompatActivity {
	private App myApp;
	private EventListener onAfterLaunchWaitScreenShown = new EventListener() {
		public void onEvent(Event e) {
			afterLaunchWaitScreenShown();
		}
	};
	private EventListener onAfterAppStart = new EventListener() {
		public void onEvent(Event e) {
			afterAppStart();
		}
	};
	/**
	 * Set in onDestroy just before myApp is disposed and nulled; the callbacks check it first so
	 * they stop touching the app.
	 */
	private boolean myIsDestroyRequested = false;
	/**
	 * Starts true so the first onResume passes its guard; together with the check there, it keeps
	 * myApp.onResume from running twice without a pause in between.
	 */
	private boolean myIsPaused = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the bar is then hidden at once
		// to leave a full-screen view.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

		getSupportActionBar().hide();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);

		myApp = new MobileApp(null);
		myApp.onCreate();

		AppGLSurfaceView glView = myApp.getView().glView;
		RelativeLayout mainContent = (RelativeLayout)findViewById(R.id.main_content);
		mainContent.addView(glView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		myApp.onAfterLaunchWaitScreenShown.add(onAfterLaunchWaitScreenShown);
		myApp.onAfterStart.add(onAfterAppStart);		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		myIsDestroyRequested = true;
		myApp.dispose();
		myApp = null;
	}


	private void afterLaunchWaitScreenShown() {
		View spv = findViewById(R.id.splash_view);
		spv.setVisibility(View.GONE);
	}
	
	public void afterAppStart() {
		if(myIsDestroyRequested) return;
		
	}

	protected void onPause() {
		super.onPause();
		
		if(myIsDestroyRequested) return;
		myIsPaused = true;
		myApp.onPause();
		if(myApp.isPreloading()) return;
		
	}
	
	protected void onResume() {
		super.onResume();
		
		if(myIsDestroyRequested) return;
		if(!myIsPaused) return;
		myIsPaused = false;
		
		myApp.onResume();
		if(myApp.isPreloading()) return;

	}
	
	public boolean isPaused() {
		return myIsPaused;
	}

	
}
