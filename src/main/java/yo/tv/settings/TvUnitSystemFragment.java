package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.app.f;
import android.support.v17.leanback.widget.p;
import android.support.v17.leanback.widget.q;
import android.support.v4.b.d;

import java.util.Arrays;
import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;

/**
 * Lets the user pick one of the fixed UNIT_SYSTEM_IDS; the choice is applied on stop.
 */
@SuppressLint("NewApi")
public class TvUnitSystemFragment extends f {
	private static final String[] UNIT_SYSTEM_IDS = {"us", "metric", "uk", "finland", "russia"};
	private String mySelectedSystemId;

	@Override
	public p.a_2 onCreateGuidance(Bundle savedInstanceState) {
        String title = RsLocale.get("Unit system:");
        // The localized label ends in a colon; the text after the last colon is cut off and the
        // rest trimmed for the title.
        int semicolonPos = title.lastIndexOf(":");
        if (semicolonPos != -1) title = title.substring(0, semicolonPos);
        title = title.trim();
        String breadcrumb = null;
        String description = null;
        Drawable icon = d.a(getActivity(), R.drawable.ic_volume_up_white_48dp);
        return new p.a_2(RsLocale.get(title), description, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<q> actions, Bundle savedInstanceState) {
		mySelectedSystemId = UnitManager.geti().getUnitSystem().getId();
		for (int i = 0; i < UNIT_SYSTEM_IDS.length; i++) {
			String systemId = UNIT_SYSTEM_IDS[i];
			String title = RsLocale.get(UnitManager.geti().getUnitSystem(systemId).getName());
			q action = new q.a_2(getActivity())
					.a((long) i)
					.a(title)
					.a(1)
					.a();
			// The current system may not be in the list, for example "custom"; then nothing is
			// checked here.
			if (RsUtil.equal(systemId, mySelectedSystemId)) {
				action.a(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(q action) {
		int actionId = (int)action.a();
		// Action ids are indexes into UNIT_SYSTEM_IDS.
		mySelectedSystemId = UNIT_SYSTEM_IDS[actionId];
		super.onGuidedActionClicked(action);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		String systemId = UnitManager.geti().getUnitSystem().getId();
		int index = Arrays.asList(UNIT_SYSTEM_IDS).indexOf(systemId);
		// An unlisted current system checks the first entry instead.
		if (index == -1) index = 0;
		q action = getActions().get(index);
		action.a(true);
		mySelectedSystemId = systemId;
	}
    
	@Override
	public void onStop() {
		super.onStop();
		apply();
	}
	
	/**
	 * Runs on every stop, even with no click, reselecting whatever system is held.
	 */
	private void apply() {
		UnitManager.geti().selectUnitSystem(mySelectedSystemId);
	}
	
}
