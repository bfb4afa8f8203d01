/*
 * Lets the user choose one unit for a single measurement aspect, named by the aspectId argument.
 * For the pressureLevel aspect, the choice is between sea level and location level instead. Each
 * row's id is its index into myUnitIds, which clicks use to look up the chosen unit id. A
 * selection is only kept in memory until the fragment stops. At that point it is written into the
 * custom unit system, which is then applied and selected.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.R;
import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

public class TvUnitFragment extends GuidedStepFragment {
	private static final String[] UNIT_SYSTEM_IDS = {"us", "metric", "uk", "finland", "russia"};
	private String mySelectedUnitId;
	public static String EXTRA_ASPECT_ID = "aspectId";
	private String[] myUnitIds;
	private String myAspectId;
	private boolean myIsModified = false;

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String aspectName = Aspects.getTitle(myAspectId);
        String title = RsLocale.get(aspectName);
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), yo.app.R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// This requires an arguments bundle holding EXTRA_ASPECT_ID, as TvUnitsFragment supplies.
		// myAspectId set here is later read by onCreateGuidance, onStart and apply.
		myAspectId = getArguments().getString(EXTRA_ASPECT_ID);
		UnitSystem system = UnitManager.geti().getUnitSystem();
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			mySelectedUnitId = system.getPressureLevel();
			myUnitIds = new String[]{"sea", "location"};
		}
		else {
			mySelectedUnitId = system.getUnit(myAspectId);
			// Row order follows the key order of the group map, and entry i of myUnitIds becomes
			// the id of row i.
			Map<String, Object> unitMap = UnitMap.geti().getGroup(myAspectId);
			myUnitIds = new String[unitMap.size()];
			unitMap.keySet().toArray(myUnitIds);
		}
		for (int i = 0; i < myUnitIds.length; i++) {
			String unitId = myUnitIds[i];
			String title;
			if (RsUtil.equal(myAspectId, "pressureLevel")) {
				if ("sea".equals(unitId)) title = RsLocale.get("Sea level");
				else title = RsLocale.get("Location level");
			}
			else {
				title = Units.getPostfix(unitId);
			}
			GuidedAction action = new GuidedAction.Builder(getActivity())
					.id((long) i)
					.title(title)
					.checkSetId(1)
					.build();
			// The unit active in the current system is pre-checked. If nothing matches, no row is
			// checked at this point.
			if (RsUtil.equal(unitId, mySelectedUnitId)) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int actionId = (int)action.getId();
		// The action id is the array index assigned in onCreateActions.
		mySelectedUnitId = myUnitIds[actionId];
		myIsModified = true;
		super.onGuidedActionClicked(action);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start clears the modified flag and re-reads the stored unit. A stop with no click
		// since then therefore writes nothing.
		myIsModified = false;
		UnitSystem system = UnitManager.geti().getUnitSystem();
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			mySelectedUnitId = system.getPressureLevel();
		}
		else {
			mySelectedUnitId = system.getUnit(myAspectId);
		}
		int index = Arrays.asList(myUnitIds).indexOf(mySelectedUnitId);
		// A stored unit that is missing from the list falls back to checking the first row.
		if (index == -1) index = 0;
		GuidedAction action = getActions().get(index);
		action.setChecked(true);
	}
    
	@Override
	public void onStop() {
		super.onStop();
		// Changes are committed when the screen stops, for example on going back, not on each
		// click.
		apply();
	}
	
	private void apply() {
		if (!myIsModified) return;
		// The write goes to the system with id custom rather than the active one. Selecting custom
		// afterwards makes it active even if another system was active before.
		UnitSystem system = UnitManager.geti().getUnitSystem("custom");
		if (RsUtil.equal(myAspectId, "pressureLevel")) {
			system.setPressureLevel(mySelectedUnitId);
		}
		else {
			system.setUnit(myAspectId, mySelectedUnitId);
		}
		system.apply();
		UnitManager.geti().selectUnitSystem("custom");
	}
	
}
