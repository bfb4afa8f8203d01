/*
 * Debug settings screen. The activity hosts MyFragment, which loads debug_settings, sets the FPS
 * counter and debug panel checkboxes from OptionsDebug each time it starts, and writes both back
 * and applies Options each time it pauses.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.CheckBoxPreference;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;

public class DebugSettingsActivity extends YoPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Adding the fragment only when no state is saved prevents a duplicate after recreation.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.add(android.R.id.content, new MyFragment());
            t.commit();
        }

        setTitle(RsLocale.get("Debug"));

	}
	
	public static class MyFragment extends YoPreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.debug_settings);
			localizeStrings();
		}
		
		private void localizeStrings(){
	
		}
		
		@Override
		public void onStart() {
			super.onStart();
			fill();
		}
		
		@Override
		public void onPause() {
			// Values are written before super.onPause, so changes are kept whenever the screen is
			// left.
			apply();
			super.onPause();
		}
			
		private void fill(){
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("fps_counter");
			cbp.setChecked(OptionsDebug.isFpsCounterVisible());

			cbp = (CheckBoxPreference) findPreference("debug_panel");
			cbp.setChecked(OptionsDebug.isPanelVisible());


		}
		
		private void apply(){
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("fps_counter");
			OptionsDebug.setFpsCounterVisible(cbp.isChecked());

			cbp = (CheckBoxPreference) findPreference("debug_panel");
			OptionsDebug.setPanelVisible(cbp.isChecked());


            // Both setters run first, then the single apply call applies the changes.
            Options.geti().apply();
		}


		
	}

	
}
