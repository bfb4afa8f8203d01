/*
 * Provides the settings screen for the daydream, hosting one preference fragment built from the
 * dream_settings resource. The fragment copies the stored OptionsDream values into its widgets on
 * every start and writes them back on every pause, then applies the options once. Tapping the
 * set-as-daydream entry closes the screen with result code 6.
 */
package yo.daydream;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.ui.options.SoundPreference;
import yo.host.ui.options.YoPreferenceActivity;
import yo.host.ui.options.YoPreferenceFragment;

public class DreamSettingsActivity extends YoPreferenceActivity {
	public static final String EXTRA_IN_APP = "inApp";

	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// A restored instance already has its fragment recreated by the fragment manager, so
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MyFragment())
				.commit();
		}

		setTitle(RsLocale.get("Daydream"));
		// While this screen is in front, the volume keys control the music stream that the sound
		// preference affects.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	}

	public static class MyFragment extends YoPreferenceFragment {
		private boolean myIsInApp = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.dream_settings);
			
			myIsInApp = getActivity().getIntent().getBooleanExtra(DreamSettingsActivity.EXTRA_IN_APP, false);
			
			PreferenceScreen screen = (PreferenceScreen)findPreference("root");
			Preference p = findPreference("set_as_daydream");
			p.setTitle(RsLocale.get("Set As Daydream"));
			
			p = findPreference("sound");
			if(p!=null){
				p.setTitle(RsLocale.get("Sound"));				
			}
			
			p = findPreference("full_screen");
			p.setTitle(RsLocale.get("Full Screen"));

			p = findPreference("night_mode");
			p.setTitle(RsLocale.get("Night mode"));
			p.setSummary(RsLocale.get("Very dim display (for dark rooms)"));

		}		
		
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}
		

		@Override
		public void onStart() {
			super.onStart();
			
			// Runs on every start, so the widgets are refilled from the stored options each time
			// the screen comes back into view.
			fill();
		}
		
		@Override
		public void onPause() {
			// Saving on every pause keeps edits whichever way the user leaves the screen.
			apply();

			super.onPause();	
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			PreferenceScreen screen = (PreferenceScreen)findPreference("root");
			
			Preference p = findPreference("set_as_daydream");
			// Re-registered on each resume; clicks land in onPreferenceClick below.
			p.setOnPreferenceClickListener(this);
		}
		
		private void fill() {
			PreferenceScreen screen = (PreferenceScreen)findPreference("root");
			
			SoundPreference sp = (SoundPreference)findPreference("sound");
			// The volume is stored as a fraction and shown as a whole percent: 0.35 becomes 35,
			// and the cast truncates, so 0.357 also gives 35.
			sp.setValue((int)(100 * OptionsDream.getSoundVolume()));
			
			CheckBoxPreference cbp = (CheckBoxPreference)findPreference("full_screen");
			if(cbp != null) {
				cbp.setChecked(OptionsDream.isFullscreen());
			}
			
			cbp = (CheckBoxPreference)findPreference("night_mode");
			if(cbp != null) {
				cbp.setChecked(OptionsDream.isNightMode());
			}

		}

		private void apply() {		
			CheckBoxPreference cbp = (CheckBoxPreference)findPreference("full_screen");
			if(cbp != null) {
				OptionsDream.setFullscreen(cbp.isChecked());
			}

			cbp = (CheckBoxPreference)findPreference("night_mode");
			if(cbp != null) {
				OptionsDream.setNightMode(cbp.isChecked());
			}
			SoundPreference sp = (SoundPreference)findPreference("sound");
			// Reverses the scaling with float division, so 35 becomes 0.35; plain integer division
			// would turn every value below 100 into 0.
			OptionsDream.setSoundVolume(sp.getValue() /100f);
			sp.clean();
			// Called once, after all three setters, so the changed dream options are committed
			// together.
			Options.geti().apply();
		}

		@Override
		public boolean onPreferenceClick(Preference p) {
			if("set_as_daydream".equalsIgnoreCase(p.getKey())) {
				// Hands result code 6 back to the activity that started this one for a result,
				// then closes.
				getActivity().setResult(6);
				getActivity().finish();
			}
			// Reports the click as handled for any key, not just set_as_daydream.
			return true;
		}
		
		
	}
	
}
