/*
 * Hosts the single main fragment, choosing a TV or mobile variant when none was restored, and
 * forwards intents, window focus, post-resume and back presses to it. It also publishes pause,
 * resume and configuration changes as Signals for other code to subscribe to, and tracks a paused
 * flag that callers can read.
 */
package yo.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import rs.lib.DeviceProfile;
import rs.lib.event.Signal;

import yo.app.R;
import yo.tv.TvRootFragment;

public class MainActivity extends AppCompatActivity {

	public Signal onConfigurationChanged = new Signal();
	public Signal onPauseSignal = new Signal();
	public Signal onResumeSignal = new Signal();
	
	private MainFragment myFragment;
	/**
	 * Starts true so that the first onResume dispatches onResumeSignal.
	 */
	private boolean myIsPaused = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(8);
		getSupportActionBar().hide();
		setContentView(R.layout.main_activity);
		// Reuses a fragment that the FragmentManager already holds in the dock container; a new
		// one is built only when none exists.
		myFragment = ((MainFragment) getFragmentManager().findFragmentById(R.id.dock));
		
		if (myFragment == null) {
			if (DeviceProfile.isTv) {
				myFragment = new TvRootFragment();
			    setTheme(R.style.YoTvTheme);
			}
			else {
				myFragment = new MobileFragment();
			}
		}
		// The fragment is placed into the dock on every creation, including a reused one.
		getFragmentManager().beginTransaction().replace(R.id.dock, myFragment).commit();
	}

	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		myFragment.onNewIntent(intent);
	}

	
	public void onPause() {
		super.onPause();
		myIsPaused = true;
		onPauseSignal.dispatch(null);
	}

	
	protected void onResume() {
		super.onResume();
		// Fires onResumeSignal only on a paused-to-resumed transition, so repeated onResume calls
		// without a pause in between dispatch it once.
		if (myIsPaused) {
			myIsPaused = false;
			onResumeSignal.dispatch(null);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		myFragment.onWindowFocusChanged(hasFocus);
	}

	
	public void onPostResume() {
		super.onPostResume();
		myFragment.onPostResume();
	}
	

	public void onBackPressed() {
		// The fragment gets the first chance. If it does not consume the press, a paused activity
		// is finished directly instead of going through the default back handling.
		if (!myFragment.onBackPressed()) {
			if (myIsPaused) {
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onConfigurationChanged.dispatch(new ConfigurationChangeEvent(newConfig));
	}

	public boolean isPaused() {
		return myIsPaused;
	}
}
