/*
 * Shows the app's main settings list and either opens a sub-screen or hands a result back to the
 * caller for each tapped row. On first creation the activity adds one preference fragment under a
 * fixed tag, then relays results from screens that fragment started back to it. The fragment
 * localizes titles in onCreate, then on each resume attaches click listeners and adds or removes
 * rows according to license, store, platform level and debug mode. On resume it loads parallax,
 * full-screen and volume from the stored options into the controls, and on pause it writes them
 * back.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.locale.RsLocale;
import rs.lib.util.RsAndroidUtil;

import yo.app.AppUtil;
import yo.app.R;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Version;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsSound;
import yo.host.ui.alarm.AlarmListActivity;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends YoPreferenceActivity {
	/**
	 * Tag under which the fragment is added, so onActivityResult can find it again after a
	 * recreation.
	 */
	private static String MAIN_FRAGMENT_TAG = "mainFragment"; 
	/**
	 * Result codes set on this activity before it finishes, telling the caller which action the
	 * user picked; several are passed through unchanged from sub-screens.
	 */
	public static final int RESULT_GET_FULL_VERSION = 1;
	public static final int RESULT_UPDATE_WEATHER = 2;
	public static final int RESULT_REDEEM_CODE = 3;
	public static final int RESULT_RESTORE_PRIVILEGES_CODE = 4;
	public static final int RESULT_SEND_REPORT_CODE = 5;
	public static final int RESULT_SET_AS_DAYDREAM = 6;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On recreation the fragment manager restores the fragment under the same tag, so adding
		// it again would create a duplicate.
		if (savedInstanceState == null) {
			MyFragment fragment = new MyFragment();
			this.getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, MAIN_FRAGMENT_TAG)
					.commit();
		}
		String title = RsLocale.get("Options");
		// If the locale returns the key itself, the title becomes "Settings" rather than
		// "Options".
		if(title.equals("Options")) title = "Settings";
		this.setTitle(title);
		// Hardware volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
    /**
     * Request codes the fragment uses for the two sub-screens it starts for a result; they share
     * values with the RESULT_ codes but are compared only with request codes.
     */
    public static final int ACTIVITY_REQUEST_ADVANCED = 1;
    public static final int ACTIVITY_REQUEST_DAYDREAM = 2;

	/**
	 * Every result goes to the main fragment and nowhere else, since super is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// only the lower 16 bits carry the fragment's own request code
		this.getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG).onActivityResult(requestCode & 0xFFFF, resultCode, data);
	}

	/**
	 * Holds the preference hierarchy from R.xml.settings and acts as the click and change listener
	 * for its rows.
	 */
	public static class MyFragment extends YoPreferenceFragment {
		/**
		 * Kept across resumes because once the debug row is removed from its category,
		 * root.findPreference no longer finds it, and this reference is the only way to add it
		 * back.
		 */
		private Preference myDebugPref;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Tracker tracker = Host.geti().getTracker();
			tracker.a("Settings");
			tracker.send(new HitBuilders.a_2().a());		

			addPreferencesFromResource(R.xml.settings);
	        PreferenceScreen root = (PreferenceScreen)this.findPreference("root");
	        Preference getFullPref = this.findPreference("get_full_version");
	        String title = RsLocale.get("Get Full Version");
	        getFullPref.setTitle(title);
	        // Picks the summary in three steps: a translated "No advertising" wins; otherwise the
	        // longer sentence is used if it has a translation; otherwise "No advertising" is
	        // passed through RsLocale.get anyway.
	        if (RsLocale.getRaw("No advertising") == null) {
	        	String text = "No ads, no limitations, all landscapes available";
	        	if (RsLocale.getRaw(text) == null) text = "No advertising";
	        	getFullPref.setSummary(RsLocale.get(text));
	        } else {
	        	getFullPref.setSummary(RsLocale.get("No advertising"));
	        }
	        
	        this.findPreference("units").setTitle(RsLocale.get("Units"));
	        Preference notificationPref = this.findPreference("notification");
	        notificationPref.setTitle(RsLocale.get("Notification"));
	        notificationPref.setSummary(RsLocale.get("Temperature in Status Bar"));

	        Preference alarmClock = this.findPreference("alarm_clock");
	        alarmClock.setTitle(RsLocale.get("Alarm Clock"));
	        alarmClock.setSummary(RsLocale.get("Wake up with YoWindow"));
	        
	        this.findPreference("sound").setTitle(RsLocale.get("Sound"));

	        this.findPreference("view").setTitle(RsLocale.get("View"));
	        this.findPreference("parallax_effect").setTitle(RsLocale.get("Parallax effect"));
	        this.findPreference("parallax_effect").setSummary(RsLocale.get("An illusion of 3D space when you tilt the device"));

	        // This row may be absent from the XML resource, so every use of it checks for null.
	        Preference fullScreenPref = this.findPreference("full_screen");
	        if(fullScreenPref != null) fullScreenPref.setTitle(RsLocale.get("Full Screen"));
	        
	        // The "Android " prefix is not localized; only the word after it is.
	        this.findPreference("wallpaper").setTitle("Android " + RsLocale.get("Wallpaper"));

	        this.findPreference("dream").setTitle(RsLocale.get("Daydream"));

	        this.findPreference("more").setTitle(RsLocale.get("More"));
	        
	        this.findPreference("advanced").setTitle(RsLocale.get("Advanced"));
	        
	        this.findPreference("about").setTitle(RsLocale.get("About"));
		}

		/**
		 * Accepts every change. Stored options are written only in apply on pause, from the
		 * widgets' state.
		 */
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			return true;
		}

		/**
		 * Keys are matched without regard to case. Each matched key opens its screen with
		 * FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought forward rather
		 * than stacked. A key with no branch returns false.
		 */
		@Override
		public boolean onPreferenceClick(Preference pref) {
			boolean handled = false;
			String key = pref.getKey();
			if ("get_full_version".equalsIgnoreCase(key)) {
				// Purchase is left to the caller: this screen only reports the choice and closes.
				getActivity().setResult(RESULT_GET_FULL_VERSION);
				getActivity().finish();
				handled = true;
			} else if ("units".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("notification".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("alarm_clock".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AlarmListActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("wallpaper".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("dream".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
				intent.putExtra("inApp", true);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// When no activity can handle the intent, the click is still reported as handled
				// and nothing opens.
				if(!RsAndroidUtil.isCallable(getActivity(), intent)) return true;
				// Started for a result so that a RESULT_SET_AS_DAYDREAM reply can be passed up
				// from onActivityResult.
				startActivityForResult(intent, ACTIVITY_REQUEST_DAYDREAM);
				handled = true;
			} else if("debug".equalsIgnoreCase(key)){
				Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				handled = true;
			} else if ("advanced".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AdvancedActivity.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Started for a result; the redeem, restore and report replies from this screen
				// are passed up in onActivityResult.
				startActivityForResult(intent, ACTIVITY_REQUEST_ADVANCED);
				handled = true;
			}
			return handled;
		}
		
		/**
		 * Reached through the activity's onActivityResult, which has already masked the request
		 * code. Listed replies are set as this activity's own result and the screen closes, so the
		 * caller acts on them; any other reply leaves the screen open.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case ACTIVITY_REQUEST_ADVANCED: {
				switch(resultCode) {
				case RESULT_REDEEM_CODE:
				case RESULT_RESTORE_PRIVILEGES_CODE:
				case RESULT_SEND_REPORT_CODE:
					getActivity().setResult(resultCode);
					getActivity().finish();

					break;
				default:
					break;
				}
				break;
			}
			case ACTIVITY_REQUEST_DAYDREAM: {
				if(resultCode == RESULT_SET_AS_DAYDREAM) {
					getActivity().setResult(resultCode);
					getActivity().finish();
				}
				break;
			}
			}
		}
		
		/**
		 * Listeners and row visibility are redone on every resume because license, debug mode and
		 * the unit system may have changed on another screen.
		 */
		@Override
		public void onResume() {
			super.onResume();
			
			PreferenceScreen root = (PreferenceScreen)this.findPreference("root");
			
	        Preference getFullPref = this.findPreference("get_full_version");
	        // Free users get the purchase row as a tappable item; otherwise it is removed from the
	        // root.
	        if(Host.geti().getModel().getLicenseManager().isFree()) getFullPref.setOnPreferenceClickListener(this);
	        else if(getFullPref != null) root.removePreference(getFullPref);
	        
	        this.findPreference("units").setOnPreferenceClickListener(this);		
	        // Refreshed here so the summary shows a unit change made on UnitsSettingsActivity.
	        this.findPreference("units").setSummary(AppUtil.formatUnitSystemSummary());		

	        this.findPreference("notification").setOnPreferenceClickListener(this);

	        Preference alarmClock = this.findPreference("alarm_clock");
	        if(alarmClock != null) alarmClock.setOnPreferenceClickListener(this);	

	        this.findPreference("full_screen");
	        
	        PreferenceCategory androidCategory = (PreferenceCategory)root.findPreference("android");
	        Preference wallpaperPref = this.findPreference("wallpaper");
	        if(wallpaperPref != null) {
	        	// Builds for the Amazon store never show the wallpaper row.
	        	if(Version.STORE == HostModel.Store.AMAZON) androidCategory.removePreference(wallpaperPref);
	        	else wallpaperPref.setOnPreferenceClickListener(this);
	        } 
	
	        boolean daydreamSupported = false;
	    	// Below API 18 the daydream row is removed from the android category.
	    	if (Build.VERSION.SDK_INT >= 18) {
	            daydreamSupported = true;
	        }
	        
	        Preference dreamPref = this.findPreference("dream");
	        if(daydreamSupported) {
	        	dreamPref.setOnPreferenceClickListener(this);
	        }
	        else if(dreamPref != null) androidCategory.removePreference(dreamPref);
	        
	        this.findPreference("advanced").setOnPreferenceClickListener(this);
	        
	        PreferenceCategory moreCategory = (PreferenceCategory)this.findPreference("more");

	        if(myDebugPref == null) {
	            myDebugPref = root.findPreference("debug");
	        }
	        myDebugPref.setOnPreferenceClickListener(this);
	        // The cached row is added or removed each resume, so toggling debug mode elsewhere
	        // shows or hides it when the user comes back.
	        if(OptionsDebug.isDebugMode()) moreCategory.addPreference(myDebugPref);
	        else moreCategory.removePreference(myDebugPref);
	        
	        this.findPreference("about").setOnPreferenceClickListener(this);
	        
	        // Runs after the rows are set up so the controls show the stored option values.
	        fill();
		}

		
		@Override
		public void onPause() {
			super.onPause();
			// Saved on pause so changes persist even if the user leaves without another action.
			apply();
		}
		
		/**
		 * Loads stored options into the controls. The volume is kept as a float and the slider as
		 * an int percent, e.g. 0.35 becomes 35; the cast truncates, so 0.357 also becomes 35.
		 */
		private void fill() {
			CheckBoxPreference parallaxPref = (CheckBoxPreference)findPreference("parallax_effect");
			parallaxPref.setChecked(OptionsGeneral.isParallaxEnabled());

	        CheckBoxPreference fullScreenPref = (CheckBoxPreference)findPreference("full_screen");
	        if(fullScreenPref != null) fullScreenPref.setChecked(OptionsGeneral.isImmersiveModeEnabled());
	        
	        SoundPreference soundPref = (SoundPreference)findPreference("sound");
	        soundPref.setValue((int)(OptionsSound.getVolume() * 100));
		}
		
		/**
		 * Inverse of fill: slider 35 becomes 35/100f = 0.35. clean stops and releases any preview
		 * sound started by dragging the slider. Options.geti().apply() runs last so every setter
		 * above is included.
		 */
		private void apply() {
			CheckBoxPreference parallaxPref = (CheckBoxPreference)findPreference("parallax_effect");
			OptionsGeneral.setParallaxEnabled(parallaxPref.isChecked());

	        CheckBoxPreference fullScreenPref = (CheckBoxPreference)findPreference("full_screen");
	        if(fullScreenPref != null) OptionsGeneral.setImmersiveModeEnabled(fullScreenPref.isChecked());

	        SoundPreference soundPref = (SoundPreference)findPreference("sound");
	        OptionsSound.setVolume(soundPref.getValue()/100f);
	        soundPref.clean();
	        
			Options.geti().apply();

		}
	}

}
