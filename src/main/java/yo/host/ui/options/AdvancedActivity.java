/*
 * Advanced settings screen. The activity hosts MyFragment, which loads advanced_settings, removes
 * the weather entry outside debug mode and removes redeem and restore unless the license is free.
 * The "fun" checkbox is filled from OptionsGeneral on start and written back on pause. Weather
 * opens WeatherSettingsActivity. Redeem, restore and send report close the activity with result
 * codes 3, 4 and 5 for the caller to handle.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;

public class AdvancedActivity extends YoPreferenceActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation; on recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if(savedInstanceState == null){
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.add(android.R.id.content, new MyFragment());
			t.commit();
		}
		
		setTitle(RsLocale.get("Advanced"));
		
	}
	
	public static class MyFragment extends YoPreferenceFragment  {
		
		private static final int ACTIVITY_REQUEST_WEATHER = 1;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.advanced_settings);
			
			PreferenceScreen screen = (PreferenceScreen)findPreference("root");
			
			Preference p = findPreference("weather");			
			// Once "weather" is removed, fill and onPreferenceClick must tolerate its absence,
			// which is why fill checks for null.
			if(!D.debug){
				// weather settings are only shown in debug mode
				screen.removePreference(p);
			}
			else{
				p.setTitle(RsLocale.get("Weather"));
			}
			
			p = findPreference("fun");
			p.setTitle(RsLocale.get("I want to have fun"));
			p.setSummary(RsLocale.get("Enable surprises"));

            // A single license check decides whether both the redeem and the restore entries are
            // kept.
            boolean isFreeLicense = Host.geti().getModel().getLicenseManager().isFree();

			p = findPreference("redeem_code");
			if(isFreeLicense){
				p.setTitle(RsLocale.get("Redeem code"));
			}
			else{
				screen.removePreference(p);
			}

			p = findPreference("restore_privileges");
			if(isFreeLicense){
				p.setTitle(RsLocale.get("Restore privileges"));
			}
			else{
				screen.removePreference(p);
			}

			p = findPreference("send_report");
			p.setTitle(RsLocale.get("Send report"));
			
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Listeners are attached and the checkbox is refreshed each time the fragment becomes
			// visible, not only once.
			fill();
		}
		
		@Override
		public void onPause() {
			// Saving before super.onPause writes the checkbox value every time the screen leaves
			// the foreground.
			apply();
			super.onPause();
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Every change is accepted as is; the value is read back from the checkbox in apply
			// instead.
			return true;
		}
		
		private void fill(){
			Preference p = findPreference("weather");
			if(p!=null) p.setOnPreferenceClickListener(this);

			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("fun");
			cbp.setChecked(OptionsGeneral.isFunEnabled());

			p = findPreference("redeem_code");
			if(p!=null) p.setOnPreferenceClickListener(this);

			p = findPreference("restore_privileges");
			if(p!=null) p.setOnPreferenceClickListener(this);

			p = findPreference("send_report");
			if(p!=null) p.setOnPreferenceClickListener(this);


		}
		
		private void apply(){
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("fun");
			OptionsGeneral.setFunEnabled(cbp.isChecked());
			
			// The setter only stages the value; this call applies the change to the options.
			Options.geti().apply();
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
	
			String key = preference.getKey();
			
			boolean handled = false;

			if("weather".equalsIgnoreCase(key)){
				handled = true;
				Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
				// CLEAR_TOP means an existing WeatherSettingsActivity in the task is brought back,
				// with the activities above it removed, instead of a second copy being created.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, ACTIVITY_REQUEST_WEATHER);
			}
			else if("redeem_code".equalsIgnoreCase(key)){
				handled = true;
				// The result codes are 3 for redeem, 4 for restore and 5 for send report; the
				// calling activity must use the same numbers.
				getActivity().setResult(3);
				getActivity().finish();
			}
			else if("restore_privileges".equalsIgnoreCase(key)){
				handled = true;
				getActivity().setResult(4);
				getActivity().finish();
			}
			else if("send_report".equalsIgnoreCase(key)){
				handled = true;
				getActivity().setResult(5);
				getActivity().finish();
			}


			// Unknown keys return false, leaving the click to default handling.
			return handled;

		}
		
	}
	
}
