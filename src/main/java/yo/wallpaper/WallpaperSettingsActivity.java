/*
 * Shows the wallpaper settings screen and copies its values to and from the wallpaper options
 * stored in the shared Options JSON. The activity hosts MyFragment. The fragment loads the stored
 * values into its checkboxes and sound slider in onStart, and writes them back and applies Options
 * in onPause. Choosing a landscape goes a different way: the fragment starts
 * LandscapeOrganizerActivity through the activity, and the "selectedId" it returns is stored by
 * the activity's onActivityResult. When the screen is launched with EXTRA_IN_APP set to true, the
 * vote and about items are hidden.
 */
package yo.wallpaper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.D;
import rs.lib.android.LaunchBarSizeDetector;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.host.ui.options.YoPreferenceActivity;
import yo.host.ui.options.YoPreferenceFragment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.wallpaper.model.options.OptionsWallpaper;
import yo.wallpaper.model.options.OptionsWallpaperInspector;

public class WallpaperSettingsActivity extends YoPreferenceActivity {
	public static final String EXTRA_IN_APP = "inApp";
	/**
	 * Request code that onActivityResult uses to route the landscape organizer's result to
	 * onLandscapeOrganizerFinish.
	 */
	private static final int ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER = 1;
	private static final int ACTIVITY_REQUEST_GALLERY_LANDSCAPE_SELECTED = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, new MyFragment())
					.commit();
		}
		setTitle(RsLocale.get("Wallpaper"));
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultcode, Intent intent) {
		// Only the organizer request is handled; results for any other request code are ignored.
		switch (requestCode) {
			case ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER:
				onLandscapeOrganizerFinish(resultcode, intent);
				break;
		}
	}

	public void onLandscapeOrganizerFinish(int resultCode, Intent intent) {
		// A null intent arrives, for example, when the organizer closes without setting a result;
		// nothing is stored then.
		if (intent == null) {
			D.severe("onLandscapeOrganizerFinish(), intent is null, skipped");
			return;
		}
		// If the extra is missing this is null, and it is passed on unchanged.
		String selectedLandscape = intent.getStringExtra("selectedId");
		onSelectLandscape(selectedLandscape);
	}

	private void onSelectLandscape(String selectedLandscape) {
		String oldLandscape = OptionsWallpaper.getSelectedLandscape();
		// Reselecting the same landscape returns early, so nothing is deleted or saved.
		if (RsUtil.equal(oldLandscape, selectedLandscape)) return;
		// A landscape whose id has the "picture." prefix is deleted once another one replaces it.
		if (oldLandscape != null && oldLandscape.startsWith("picture.")) {
			HostModel.deletePictureLandscape(oldLandscape);
		}
		OptionsWallpaper.setSelectedLandscape(selectedLandscape);
		// Invalidates and applies Options at once, so the choice is committed without waiting for
		// the fragment's onPause.
		Options.geti().invalidate();
		Options.geti().apply();
	}

	public static class MyFragment extends YoPreferenceFragment {

		/**
		 * True when the launching intent carries EXTRA_IN_APP set to true; the vote and about
		 * items are then removed.
		 */
		private boolean myIsInApp = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.wallpaper_settings);


			myIsInApp = getActivity().getIntent().getBooleanExtra(EXTRA_IN_APP, false);
			PreferenceScreen root = (PreferenceScreen) findPreference("root");

			Preference p = findPreference("vote");
			p.setTitle(RsLocale.get("Vote!"));
			p.setSummary(RsLocale.get("Vote for YoWindow, thank you") + " :)");
			// The same fragment listens for vote, about, landscape and enable_animations clicks,
			// and onPreferenceClick dispatches on the preference key.
			p.setOnPreferenceClickListener(this);
			if (myIsInApp) root.removePreference(p);

			p = findPreference("about");
			p.setTitle(RsLocale.get("About"));
			p.setOnPreferenceClickListener(this);
			if (myIsInApp)root.removePreference(p);

			p = findPreference("landscape");
			p.setTitle(RsLocale.get("Landscape"));
			p.setOnPreferenceClickListener(this);

			p = findPreference("enable_animations");
			p.setTitle(RsLocale.get("Enable animations"));
			p.setSummary(RsLocale.get("No animation - almost no battery power consumed."));
			p.setOnPreferenceClickListener(this);

			p = findPreference("parallax_effect");
			p.setTitle(RsLocale.get("Parallax effect"));
			p.setSummary(RsLocale.get("An illusion of 3D space when you tilt the device"));

			p = findPreference("darkGlass");
			p.setTitle(RsLocale.get("Dark glass"));
			p.setSummary(RsLocale.get("App icons are easy to see"));

			p = findPreference("centered");
			p.setTitle(RsLocale.get("Centered"));

			p = findPreference("full_screen");
			p.setTitle(RsLocale.get("Full Screen"));
			// The full-screen item is removed when the launch bar detector reports -1 for the
			// portrait height, which is why fill and apply null-check it.
			if(LaunchBarSizeDetector.geti().getPortraitHeight() == -1) root.removePreference(p);

			p = findPreference("sound");
			if (p != null) p.setTitle(RsLocale.get("Sound"));

			p = findPreference("show_weather");
			p.setTitle(RsLocale.get("Show weather"));
		}

		@Override
		public void onResume () {
			D.p("WallpaperSettingsActivity.onResume()");
			super.onResume();
			// Refills on every resume, after the organizer's result, so the landscape summary shows a
			// choice just made in the organizer.
			fill();


		}

		@Override
		public void onPause() {
			// Saves the edits before the fragment pauses; leaving the screen by any route commits
			// them, and there is no separate save action.
			apply();
			super.onPause();
		}

		private void fill() {
			PreferenceScreen root = (PreferenceScreen) findPreference("root");

			CheckBoxPreference checkPreference = (CheckBoxPreference) findPreference("enable_animations");
			checkPreference.setChecked(OptionsWallpaper.isDynamicMode());

			Preference p = findPreference("landscape");
			// Resolves Location.ID_HOME to the actual home location id so that its LocationInfo
			// can be looked up.
			String locationId = Host.geti().getModel().getLocationManager().resolveId(Location.ID_HOME);
			LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
			// Without a LocationInfo the summary keeps its inflated state; the checkboxes below are
			// filled either way, since apply() writes them all back.
			if(locationInfo != null) {
				String summary = "";
				boolean isDefault = false;
				String landscapeId = OptionsWallpaper.getSelectedLandscape();
				// No stored choice means the home location's own landscape is used, and it is
				// labelled as default, e.g. "Name (Default)".
				if(landscapeId == null) {
					landscapeId = locationInfo.getLandscape();
					isDefault = true;
				}

				LandscapeInfo li = LandscapeInfoCollection.geti().get(landscapeId);
				if(li != null) {
					summary += RsLocale.get(li.getName());
					if (isDefault) summary += " (" + RsLocale.get("Default") + ")";
				} else {
					// An id with no LandscapeInfo gives an empty summary, or the plain unlocalized
					// "Default" when it came from the location.
					if (isDefault) summary += "Default";
				}
				p.setSummary(summary);
			}

			checkPreference = (CheckBoxPreference) findPreference("parallax_effect");
			checkPreference.setChecked(OptionsWallpaper.isParallaxEnabled());

			checkPreference = (CheckBoxPreference) findPreference("darkGlass");
			checkPreference.setChecked(OptionsWallpaper.isDarkGlass());

			checkPreference = (CheckBoxPreference) findPreference("centered");
			checkPreference.setChecked(OptionsWallpaper.isCentered());

			checkPreference = (CheckBoxPreference) findPreference("full_screen");
			// The checkbox is the inverse of the shift option: shift enabled shows as
			// unchecked, and apply inverts it back.
			if (checkPreference != null) checkPreference.setChecked(OptionsWallpaper.isShiftEnabled() ? false : true);

			p = findPreference("sound");
			SoundPreference sp = (SoundPreference)p;
			// Maps the 0..1 float volume to a whole percent, e.g. 0.1 becomes 10; the cast
			// truncates any fraction.
			sp.setValue((int)(OptionsWallpaper.getSoundVolume() * 100));

			checkPreference = (CheckBoxPreference) findPreference("show_weather");
			checkPreference.setChecked(OptionsWallpaperInspector.isVisible());
		}

		private void apply() {
			CheckBoxPreference checkPreference = (CheckBoxPreference) findPreference("enable_animations");
			OptionsWallpaper.setDynamicMode(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference) findPreference("parallax_effect");
			OptionsWallpaper.setParallaxEnabled(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference) findPreference("darkGlass");
			OptionsWallpaper.setDarkGlass(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference) findPreference("centered");
			OptionsWallpaper.setCentered(checkPreference.isChecked());

			checkPreference = (CheckBoxPreference) findPreference("full_screen");
			if (checkPreference != null) OptionsWallpaper.setShiftEnabled(checkPreference.isChecked() ? false : true);

			checkPreference = (CheckBoxPreference) findPreference("show_weather");
			OptionsWallpaperInspector.setVisible(checkPreference.isChecked());


			SoundPreference sp = (SoundPreference) findPreference("sound");
			// Converts the percent back to a fraction, e.g. 10 becomes 0.1f.
			OptionsWallpaper.setSoundVolume(sp.getValue() / 100f);
			sp.clean();

			// The setters above only invalidate Options; this call commits all of them together.
			Options.geti().apply();
		}


		@Override
		public boolean onPreferenceClick (Preference preference) {
			String key = preference.getKey();
			if ("vote".equalsIgnoreCase(key)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String url = HostModel.getProductRatePageUrl();
				intent.setData(Uri.parse(url));
				// If nothing can handle the rate page URL, the fixed store page is tried next; if
				// that fails too, the error is logged.
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// Fall back to the store web page
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
					try {
						startActivity(intent);
					}
					catch (ActivityNotFoundException e2) {
						D.severe(e);
					}
				}
			}
			else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				// clears activities history
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			else if ("landscape".equalsIgnoreCase(key)) {
				openLandscapeOrganizer();
			}
			else return false;

			return true;
		}

		private void openLandscapeOrganizer() {
			Intent i = new Intent();
			// Passes the favourite landscape ids and the resolved home location to the organizer;
			// "openEnabled" is set to false.
			i.putStringArrayListExtra("ids", Host.geti().getModel().getFavoriteLandscapes().getIds());

			String resolvedHomeId = Host.geti().getModel().getLocationManager().resolveId(Location.ID_HOME);
			i.putExtra("resolvedLocationId", resolvedHomeId);
			i.putExtra("openEnabled", false);
			i.setClass(getActivity(), LandscapeOrganizerActivity.class);

			// Started from the activity rather than the fragment, so the result reaches
			// WallpaperSettingsActivity.onActivityResult with this request code.
			getActivity().startActivityForResult(i, ACTIVITY_REQUEST_LANDSCAPE_ORGANIZER);
		}
	}
}
