package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base of the settings fragments. Each screen adds its XML in onCreate, after super.onCreate, and
 * passes itself as the click and change listener of its entries.
 */
public class YoPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The screens inflate their XML in onCreate, so there is nothing to add here.
	}

	/**
	 * A click that a screen does not handle goes on to the default handling.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	/**
	 * Every new value is taken; the screens read the values back when they apply them.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
}
