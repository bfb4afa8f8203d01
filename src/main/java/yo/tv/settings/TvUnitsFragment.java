/*
 * Shows the units screen: one unit-system row followed by one row per measurement aspect, each
 * describing the unit currently in force. The first row opens the system picker, and the other
 * rows open a per-aspect picker, passing the aspect id as an argument. Each start refreshes the
 * system summary and every aspect description from the active unit system. Each stop applies the
 * custom system and invalidates the options.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

import rs.lib.R;
import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

import yo.app.AppUtil;
import yo.host.model.options.Options;

@SuppressLint("NewApi")
public class TvUnitsFragment extends GuidedStepFragment {
    /**
     * These are the ids for the aspect rows, read by position in the loop up to
     * Aspects.ALL.length. The switch in onGuidedActionClicked maps ids 2 to 7 to aspect names on
     * its own, so that mapping must agree with the order of Aspects.ALL.
     */
    private static final int[] ASPECT_IDS = {2, 3, 4, 5, 6, 7};
	private static final int ID_UNIT_SYSTEM = 1;
	private static final int ID_TEMPERATURE = 2;
	private static final int ID_WIND_SPEED = 3;
	private static final int ID_PRESSURE = 4;
	private static final int ID_PRESSURE_LEVEL = 5;
	private static final int ID_DISTANCE = 6;
	private static final int ID_RAIN_RATE = 7;
	private GuidedAction myUnitSystemAction;
	private boolean myIsCustomUnitSystemSwitchPending = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.get("Units");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), yo.app.R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// Text after the last colon is dropped and the rest is trimmed, for example "Unit system:"
		// becomes "Unit system", which is then localized again.
		String title = RsLocale.get("Unit system:");
        int semicolonPos = title.lastIndexOf(":");
        if (semicolonPos != -1) title = title.substring(0, semicolonPos);
        title = title.trim();
        String suffix = getUnitSystemDescription();
	    myUnitSystemAction = new GuidedAction.Builder(getActivity())
	    		.id((long) ID_UNIT_SYSTEM)
	    		.title(RsLocale.get(title))
	    		.description(suffix)
	    		.build();
		actions.add(myUnitSystemAction);
		UnitSystem system = UnitManager.geti().getUnitSystem();
		for (int i = 0; i < Aspects.ALL.length; i++) {
			int id = ASPECT_IDS[i];
			String title2 = Aspects.TITLES[i];
			title = Aspects.ALL[i];
			String value;
			// pressureLevel has no unit, so its description is the sea level or location level
			// label.
			if (RsUtil.equal(title, "pressureLevel")) {
				if (RsUtil.equal(system.getPressureLevel(), "sea")) {
					value = RsLocale.get("Sea level");
				}
				else {
					value = RsLocale.get("Location level");
				}
			}
			else {
				String unitId = system.getUnit(title);
				value = RsLocale.get(Units.getShortName(unitId));
			}
		    // Aspect rows take ids from ASPECT_IDS rather than the loop index, so they never
		    // collide with id 1 of the unit-system row.
		    GuidedAction action = new GuidedAction.Builder(getActivity())
		    		.id((long) id)
		    		.title(RsLocale.get(title2))
		    		.description(value)
		    		.build();
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		FragmentManager fm = getFragmentManager();
		int id = (int)action.getId();
		switch (id) {
		case ID_UNIT_SYSTEM:
			GuidedStepFragment.add(fm, new TvUnitSystemFragment());
			break;
		case ID_TEMPERATURE:
			addUnitFragment("temperature");
			break;
		case ID_WIND_SPEED:
			addUnitFragment("wind_speed");
			break;
		case ID_PRESSURE:
			addUnitFragment("pressure");
			break;
		case ID_PRESSURE_LEVEL:
			addUnitFragment("pressureLevel");
			break;
		case ID_DISTANCE:
			addUnitFragment("distance");
			break;
		case ID_RAIN_RATE:
			addUnitFragment("rain_rate");
			break;
		}
		super.onGuidedActionClicked(action);
	}
	
	private void addUnitFragment (String aspectId) {
		myIsCustomUnitSystemSwitchPending = true;
    	FragmentManager fm = getFragmentManager();
    	Bundle args = new Bundle();
    	// TvUnitFragment reads the aspect id from this argument in its onCreateActions.
    	args.putString(TvUnitFragment.EXTRA_ASPECT_ID, aspectId);
    	TvUnitFragment fragment = new TvUnitFragment();
    	fragment.setArguments(args);
    	GuidedStepFragment.add(fm, fragment);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		String suffix = getUnitSystemDescription();
		// This refreshes the rows after a nested picker returns, since the active system or one of
		// its units may have changed.
		myUnitSystemAction.setDescription(suffix);
		UnitSystem system = UnitManager.geti().getUnitSystem();
		fillWithUnitSystem(system);
	}
    
	@Override
	public void onStop() {
		super.onStop();
		apply();
	}
	
	private String getUnitSystemDescription() {
		return AppUtil.formatUnitSystemSummary();
	}
	
	private void apply() {
		// The custom system is applied on every stop, whether or not a nested picker modified it,
		// and the options are then invalidated.
		UnitManager.geti().getUnitSystem("custom").apply();
		Options.geti().invalidate();
	}
	
	private void fillWithUnitSystem(UnitSystem system) {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < Aspects.ALL.length; i++) {
			String title = Aspects.ALL[i];
			String value;
			if (RsUtil.equal(title, "pressureLevel")) {
				if (RsUtil.equal(system.getPressureLevel(), "sea")) {
					value = RsLocale.get("Sea level");
				}
				else {
					value = RsLocale.get("Location level");
				}
			}
			else {
				String unitId = system.getUnit(title);
				value = RsLocale.get(Units.getShortName(unitId));
			}
			// Row 0 is the unit-system action, so aspect i sits at row i + 1. This depends on the
			// order in which onCreateActions added the rows.
			GuidedAction action = actions.get(i + 1);
			action.setDescription(value);
		}
		
	}
}
