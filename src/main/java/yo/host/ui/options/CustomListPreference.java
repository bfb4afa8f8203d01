package yo.host.ui.options;

import android.content.Context;
import android.support.v7.preference.ListPreference;

/**
 * A list made in code for a unit or the pressure level. Its value lives in the unit system, so it
 * is not kept in the shared preferences.
 */
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
		setPersistent(false);
	}
}
