/*
 * Notification settings screen. MyFragment loads notification_settings, removes the lock-screen
 * entry below API 21 and the status-bar temperature entry below Jelly Bean. fill reads
 * OptionsNotification into the checkboxes and registers click listeners. The "show" checkbox
 * enables or disables the two child entries. Each click, and each pause, writes every present
 * checkbox back and applies Options.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsNotification;

public class NotificationSettingsActivity extends YoPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.add(android.R.id.content, new MyFragment());
			t.commit();
		}
		
		this.setTitle(RsLocale.get("Notification"));
	}
	
	public static class MyFragment extends YoPreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.notification_settings);

            PreferenceScreen root = (PreferenceScreen)findPreference("root");

			Preference p = findPreference("show");
			p.setTitle(RsLocale.get("Show Notifications"));

            p = findPreference("show_on_lock_screen");
            p.setTitle(RsLocale.get("Show on Lock Screen"));
            int version = android.os.Build.VERSION.SDK_INT;
            // Below API 21 the lock-screen entry is removed, so fill, apply and setChildrenEnabled
            // find it missing and skip it.
            if (version < 21) {
                root.removePreference(p);
            }

			p = findPreference("show_temperature_in_status_bar");
            p.setTitle(RsLocale.get("Temperature in Status Bar"));
            p.setSummary(RsLocale.get("Show temperature for \"Home\" location"));
            // Below Jelly Bean the temperature entry is also removed, which the null checks
            // elsewhere cover.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                // hide status bar temperature
                root.removePreference(p);
            }

		}
		
		@Override
		public void onStart() {
			super.onStart();
			fill();
		}
		
		@Override
		public void onPause() {
			apply();
			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			return true;
		}
		
		private void fill(){

			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("show");
			boolean value = OptionsNotification.isNotificationsEnabled();
			cbp.setChecked(value);
			cbp.setOnPreferenceClickListener(this);
			
			// The child entries start enabled only when notifications are on.
			setChildrenEnabled(value);

            Preference p = findPreference("show_on_lock_screen");
            if (p!=null) {
                cbp = (CheckBoxPreference)p;
                cbp.setChecked(OptionsNotification.showOnLockScreen());
                cbp.setOnPreferenceClickListener(this);
            }
            p = findPreference("show_temperature_in_status_bar");
            if (p != null) {
                cbp = (CheckBoxPreference) p;
                cbp.setChecked(OptionsNotification.isTemperatureEnabled());
                cbp.setOnPreferenceClickListener(this);
            }
		}
		
		private void apply(){
			CheckBoxPreference cbp = (CheckBoxPreference) findPreference("show");
			OptionsNotification.setNotificationsEnabled(cbp.isChecked());

            Preference p = findPreference("show_on_lock_screen");
            if (p != null) {
                cbp = (CheckBoxPreference) p;
                OptionsNotification.setShowOnLockScreen(cbp.isChecked());
            }
            p = findPreference("show_temperature_in_status_bar");
            if (p != null) {
                cbp = (CheckBoxPreference) p;
                OptionsNotification.setTemperatureEnabled(cbp.isChecked());
            }

            Options.geti().apply();
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {

			String key = preference.getKey();
			
			if("show".equalsIgnoreCase(key)){
				// By the time the click listener runs, the checkbox has already toggled, so
				// isChecked is the new state.
				boolean value = ((CheckBoxPreference)preference).isChecked();
				
				setChildrenEnabled(value);
			}

			// Applying on every click saves a change at once, without waiting for onPause.
			apply();
						
			return true;
		}

		private void setChildrenEnabled(boolean value) {

			// Disabling greys out the child entries but keeps their checked state, so apply still
			// saves their values.
			Preference p = findPreference("show_on_lock_screen");
			if(p!=null) p.setEnabled(value);

            p = findPreference("show_temperature_in_status_bar");
            if(p!=null) p.setEnabled(value);
        }
		
	}
}
