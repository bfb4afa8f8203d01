package yo.tv;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.leanback.app.GuidedStepFragment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsSound;
import yo.tv.settings.TvSettingsFragment;

/**
 * The main screen on a TV: the app's landscape and weather fill the screen, and a settings button, the one thing a
 * remote can focus, opens the TV settings (TvSettingsFragment) over it. The sound follows the options' volume while
 * the screen is resumed.
 */
public class TvRootFragment extends MainFragment {
	private TvApp myApp;

	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateSound();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myView = inflater.inflate(R.layout.tv_root_fragment, container, false);
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		myView.findViewById(R.id.tv_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		myApp = new TvApp(this);
		myApp.onCreate();
		updateSound();
		Options.geti().onChange.add(onOptionsChange);
		myApp.preload((RelativeLayout) myView.findViewById(R.id.main_content));
		return myView;
	}

	@Override
	public void onDestroy() {
		myIsDestroyRequested = true;
		Options.geti().onChange.remove(onOptionsChange);
		((RelativeLayout) myView.findViewById(R.id.main_content)).removeView(myApp.getView().glView);
		myApp.dispose();
		myApp = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		myApp.onStart();
	}

	@Override
	public void onStop() {
		myApp.onStop();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!myIsPaused) return;
		myIsPaused = false;
		myApp.onResume();
		updateSound();
	}

	@Override
	public void onPause() {
		super.onPause();
		myIsPaused = true;
		myApp.onPause();
		updateSound();
	}

	/**
	 * The new intent becomes the activity's, as a launcher's second start brings it.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		getActivity().setIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		updateSound();
	}

	/**
	 * With nothing focused the remote reaches nothing, so the settings button takes the focus back.
	 */
	@Override
	public void onPostResume() {
		if (getActivity().getCurrentFocus() == null) myView.findViewById(R.id.tv_settings_button).requestFocus();
	}

	/**
	 * Back goes to the activity: it closes an open settings step, or leaves.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	public App getApp() {
		return myApp;
	}

	private void openSettings() {
		GuidedStepFragment.add(getFragmentManager(), new TvSettingsFragment());
	}

	/**
	 * Silent while paused, whatever the volume set.
	 */
	private void updateSound() {
		myApp.getSoundManager().setVolume(myIsPaused ? 0 : OptionsSound.getVolume());
	}
}
