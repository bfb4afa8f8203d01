/*
 * Lists five predefined unit systems as a single-choice set, with the currently active one
 * checked. A click only records the chosen id, and the unit manager receives the selection when
 * the fragment stops. Row ids are indexes into UNIT_SYSTEM_IDS, which ties together the list, the
 * clicks and onStart.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;

@SuppressLint("NewApi")
public class TvUnitSystemFragment extends GuidedStepFragment {
	private static final String[] UNIT_SYSTEM_IDS = {"us", "metric", "uk", "finland", "russia"};
	private String mySelectedSystemId;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Text after the last colon is dropped and the rest is trimmed, so "Unit system:" becomes
        // "Unit system". That text is then passed through RsLocale.get again when the guidance is
        // built.
        String title = RsLocale.get("Unit system:");
        int semicolonPos = title.lastIndexOf(":");
        if (semicolonPos != -1) title = title.substring(0, semicolonPos);
        title = title.trim();
        String breadcrumb = null;
        String description = null;
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp);
        return new GuidanceStylist.Guidance(RsLocale.get(title), description, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// If the active system id is not among the listed ones, no row is checked.
		mySelectedSystemId = UnitManager.geti().getUnitSystem().getId();
		for (int i = 0; i < UNIT_SYSTEM_IDS.length; i++) {
			String systemId = UNIT_SYSTEM_IDS[i];
			String title = RsLocale.get(UnitManager.geti().getUnitSystem(systemId).getName());
			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id((long) i)
					.title(title)
					.checkSetId(1)
					.build();
			if (RsUtil.equal(systemId, mySelectedSystemId)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int actionId = (int)action.getId();
		mySelectedSystemId = UNIT_SYSTEM_IDS[actionId];
		super.onGuidedActionClicked(action);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		String systemId = UnitManager.geti().getUnitSystem().getId();
		int index = Arrays.asList(UNIT_SYSTEM_IDS).indexOf(systemId);
		// An unlisted current system leaves every entry unchecked.
		if (index != -1) {
			GuidedAction action = getActions().get(index);
			action.setChecked(true);
		}
		// Because the active id is re-read here, a stop without a click selects the same system
		// again.
		mySelectedSystemId = systemId;
	}
    
	@Override
	public void onStop() {
		super.onStop();
		apply();
	}
	
	private void apply() {
		// This runs on every stop, even without a click. In that case it reselects the id read in
		// onStart.
		UnitManager.geti().selectUnitSystem(mySelectedSystemId);
	}
	
}
