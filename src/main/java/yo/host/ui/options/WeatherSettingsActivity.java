/*
 * Builds three text fields in code, one for each provider id. Because the fields are not
 * persistent, onStart loads them from OptionsWeather and onPause writes all three back, then
 * applies Options. Each field's summary shows its value and follows edits through
 * onPreferenceChange.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.RsLocale;

import yo.host.model.options.Options;
import yo.host.model.options.OptionsWeather;

/**
 * Debug screen of the weather provider ids that go with location requests (OptionsWeather). An
 * empty field clears the id.
 */
public class WeatherSettingsActivity extends YoPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a recreation the fragment manager restores the fragment on its own, so adding it
		// again would put two on the screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MyFragment())
				.commit();
		}

		setTitle(RsLocale.get("Weather"));
	}

	public static class MyFragment extends YoPreferenceFragment {
		private static final String KEY_CURRENT = "current_provider";
		private static final String KEY_FORECAST = "forecast_provider";
		private static final String KEY_USA_FORECAST = "usa_forecast_provider";

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
			setPreferenceScreen(screen);
			addField(screen, KEY_CURRENT, "Current weather provider");
			addField(screen, KEY_FORECAST, "Forecast provider");
			addField(screen, KEY_USA_FORECAST, "USA forecast provider");
		}

		private void addField(PreferenceScreen screen, String key, String title) {
			EditTextPreference p = new EditTextPreference(getPreferenceManager().getContext());
			p.setKey(key);
			p.setTitle(title);
			p.setDialogTitle(title);
			// OptionsWeather holds the value, so nothing should go into the shared preferences.
			p.setPersistent(false);
			p.setOnPreferenceChangeListener(this);
			screen.addPreference(p);
		}

		@Override
		public void onStart() {
			super.onStart();
			// This runs on each start, so the fields always show the stored ids, even after a
			// return from another screen.
			fill(KEY_CURRENT, OptionsWeather.getCurrentProviderId());
			fill(KEY_FORECAST, OptionsWeather.getForecastProviderId());
			fill(KEY_USA_FORECAST, OptionsWeather.getUsaForecastProviderId());
		}

		@Override
		public void onPause() {
			// All three are written even if unchanged. read() trims the text, so "  abc " is saved
			// as "abc" and "   " as null.
			OptionsWeather.setCurrentProviderId(read(KEY_CURRENT));
			OptionsWeather.setForecastProviderId(read(KEY_FORECAST));
			OptionsWeather.setUsaForecastProviderId(read(KEY_USA_FORECAST));
			// One apply after all three setters stores them together.
			Options.geti().apply();
			super.onPause();
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The summary shows the text as typed; it is trimmed only when saved in onPause.
			preference.setSummary((String)newValue);
			return true;
		}

		private void fill(String key, String providerId) {
			EditTextPreference p = (EditTextPreference)findPreference(key);
			p.setText(providerId);
			p.setSummary(providerId);
		}

		/**
		 * Null for an empty field.
		 */
		private String read(String key) {
			String text = ((EditTextPreference)findPreference(key)).getText();
			return text == null || text.trim().length() == 0 ? null : text.trim();
		}
	}
}
