/*
 * Lets the user pick a named unit system or set units one aspect at a time. The per-aspect list
 * rows are built at runtime, one per entry in Aspects.ALL. Choosing a system from the dialog
 * refills every list from it. Editing any single list switches the selection to the "custom"
 * system, first copying all values shown into it. On pause the selected system id is made current
 * and the custom system is applied.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;

import java.util.Map;

import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitMap;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

import yo.app.R;

public class UnitsSettingsActivity extends YoPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new MyFragment())
				.commit();
		}
		
		this.setTitle(RsLocale.get("Units"));
	}

	private static final String KEY_UNIT_SYSTEM = "unit_system";
	private static final String KEY_ASPECTS = "aspects";
	/**
	 * Order matters: names from createUnitSystemNames and dialog item indexes map back to ids by
	 * position here.
	 */
	private static final String[] UNIT_SYSTEM_IDS = {"us", "metric", "uk", "finland", "russia"};

	/**
	 * Returns "" when the current system's id is not in UNIT_SYSTEM_IDS, for example "custom".
	 */
	public static String getCurrentUnitsName() {
		UnitSystem system = UnitManager.geti().getUnitSystem();
		int index = org.apache.commons.lang3.ArrayUtils.indexOf(UNIT_SYSTEM_IDS, system.getId());
		return index == -1 ? "" : createUnitSystemNames()[index];
	}
	
	private static String[] createUnitSystemNames() {
		String[] names = new String[UNIT_SYSTEM_IDS.length];
		for(int i = 0, n = UNIT_SYSTEM_IDS.length; i < n; i++) {
			String systemId = UNIT_SYSTEM_IDS[i];
			names[i] = RsLocale.get(UnitManager.geti().getUnitSystem(systemId).getName());
		}
		return names;
	}
	
	/**
	 * Tracks which system is selected in mySelectedSystemId, which becomes "custom" after any
	 * single-unit edit.
	 */
	public static class MyFragment extends YoPreferenceFragment {
		private String mySelectedSystemId;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.units_settings);
			
			Preference pref = findPreference(KEY_UNIT_SYSTEM);
			String text = RsLocale.get("Unit system:");
			// Strips the trailing colon and spaces, e.g. "Unit system:" becomes "Unit system".
			int d = text.lastIndexOf(":");
			if(d != -1) text = text.substring(0, d);
			text = text.trim();
			pref.setTitle(text);
			UnitSystem system = UnitManager.geti().getUnitSystem();
			mySelectedSystemId = system.getId();
			pref.setSummary(RsLocale.get(system.getName()));
			pref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					createUnitSystemDialog();
					return false;
				}});
			
			addPreferenceItems();
		}
		
		private void createUnitSystemDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(createUnitSystemNames(), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int index) {
	            	String systemId = UNIT_SYSTEM_IDS[index];
	            	onUnitSystemSelected(systemId);
	            }
	        });
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		
		
		
		/**
		 * Runs on every start, so the lists reflect the system currently held by UnitManager.
		 */
		@Override
		public void onStart() {
			super.onStart();
			
			fillWithUnitSystem(UnitManager.geti().getUnitSystem());
		}


		@Override
		public void onPause() {
			// Saved before super so the selection is stored as the screen goes away.
			apply();
			super.onPause();
		}
		
		private void onUnitSystemSelected(String systemId) {
			mySelectedSystemId = systemId;
			UnitSystem system = UnitManager.geti().getUnitSystem(systemId);
			fillWithUnitSystem(system);
		}

		/**
		 * Called before the list stores newValue. So fillCustomSystem copies the old values of
		 * every list, and then the changed one is overwritten here. Example: switching from
		 * "metric" and changing one aspect makes custom a copy of metric with that single change.
		 * The pressure row's key differs from its aspect id, so it has its own setter.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			UnitSystem customSystem = UnitManager.geti().getUnitSystem("custom");
			//if coming from non custom system fill all the rest quantities with values
			if(!RsUtil.equal(mySelectedSystemId, "custom")) {
				fillCustomSystem();
				Preference unitSystemPref = findPreference(KEY_UNIT_SYSTEM);
				unitSystemPref.setSummary(RsLocale.get(customSystem.getName()));
			}
			mySelectedSystemId = "custom"; 
			ListPreference listPref = (ListPreference)preference;
			// newValue is one of this list's entry values, so its index also selects the label
			// shown as summary.
			int index = org.apache.commons.lang3.ArrayUtils.indexOf(listPref.getEntryValues(), newValue);
			preference.setSummary(listPref.getEntries()[index]);
			if(PRESSURE_LEVEL.equals(key)) {
				customSystem.setPressureLevel((String)newValue);
			}
			else {
				customSystem.setUnit(key, (String)newValue);
			}
			return true;
		}
		
		/**
		 * The "pressureLevel" aspect has no list under that key; its value comes from the
		 * PRESSURE_LEVEL row instead.
		 */
		private void fillCustomSystem() {
			UnitSystem customSystem = UnitManager.geti().getUnitSystem("custom");
			for(int i = 0, n = Aspects.ALL.length; i < n; i++) {
				String aspectId = Aspects.ALL[i];
				if(RsUtil.equal("pressureLevel", aspectId)) continue;
				ListPreference listPref = (ListPreference)findPreference(aspectId);
				customSystem.setUnit(aspectId, listPref.getValue());
			}
			ListPreference pressurePref = (ListPreference)findPreference(PRESSURE_LEVEL);
			customSystem.setPressureLevel(pressurePref.getValue());
		}
		
	
		/**
		 * For each aspect the entry values are the unit ids in the map's key order, and the labels
		 * are their postfixes at matching positions. Aspects.TITLES is read with the same index as
		 * Aspects.ALL. "pressureLevel" is replaced by the fixed two-choice row.
		 */
		private void addPreferenceItems() {
			PreferenceCategory aspectsCategory = (PreferenceCategory)findPreference(KEY_ASPECTS);
			aspectsCategory.setTitle(RsLocale.get("Units"));
	        for(int i = 0; i < Aspects.ALL.length; i++) {
	        	String aspectId = Aspects.ALL[i];
	        	if(RsUtil.equal(aspectId, "pressureLevel")) {
	        		aspectsCategory.addPreference(createPressureLevelPreference());
	        		continue;
	        	}
	        	ListPreference pref = new CustomListPreference(getActivity());
	        	
				Map<String, Object> units = UnitMap.geti().getGroup(aspectId);

				//entry values
				String[] valuesArray = new String[units.size()];
				units.keySet().toArray(valuesArray);

				//choices
				String[] unitPostfixesArray = new String[units.size()];
				for(int j = 0; j < valuesArray.length; j++) {
					unitPostfixesArray[j] = Units.getPostfix(valuesArray[j]);
				}
				
        		pref.setEntries(unitPostfixesArray);
				pref.setEntryValues(valuesArray);
				pref.setOnPreferenceChangeListener(this);
				pref.setKey(aspectId);
				pref.setTitle(RsLocale.get(Aspects.TITLES[i]));
	        	aspectsCategory.addPreference(pref);
	        }
		}
		
		/**
		 * The custom system is applied even when a named system is selected, so custom edits are
		 * kept for later use.
		 */
		private void apply() {
			//set current unit system
			UnitManager.geti().selectUnitSystem(mySelectedSystemId);
			
			//apply custom units
			UnitSystem customSystem = UnitManager.geti().getUnitSystem("custom");
			customSystem.apply();
		}
		
		/**
		 * Throws when a system names a unit that is not among a list's entry values, rather than
		 * showing a blank summary.
		 */
		private void fillWithUnitSystem(UnitSystem system) {
			for(int i = 0; i < Aspects.ALL.length; i++) {
				String aspectId = Aspects.ALL[i];
				ListPreference pref = (ListPreference)findPreference(aspectId);
				
				if(RsUtil.equal(aspectId, "pressureLevel")) continue;
					
				String unitId = system.getUnit(aspectId);
				pref.setValue(unitId);
				
				int unitIndex = pref.findIndexOfValue(unitId);
				if(unitIndex == -1) throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
				String unitName = pref.getEntries()[unitIndex].toString();
				pref.setSummary(RsLocale.get(unitName));
			}
			
			fillPressureLevel(system.getPressureLevel());
			
			Preference pref = findPreference(KEY_UNIT_SYSTEM);
			pref.setSummary(RsLocale.get(system.getName()));

		}
		
		public static final String PRESSURE_LEVEL = "pressure_level";

		private CustomListPreference createPressureLevelPreference() {
			CustomListPreference listPref = new CustomListPreference(getActivity());
			String[] values = new String[]{"sea", "location"};
			String[] names = new String[]{RsLocale.get("Sea level"), RsLocale.get("Location level")};
			listPref.setEntries(names);
			listPref.setEntryValues(values);
			listPref.setOnPreferenceChangeListener(this);
			listPref.setKey(PRESSURE_LEVEL);
			listPref.setTitle(RsLocale.get(RsLocale.get("Display pressure for")));
			return listPref;
		}
		
		/**
		 * Any value other than "sea" gets the "Location level" summary.
		 */
		private void fillPressureLevel(String pressureLevel) {
			ListPreference listPref = (ListPreference)findPreference(PRESSURE_LEVEL);
			listPref.setValue(pressureLevel);
			String summary = "sea".equals(pressureLevel) ? RsLocale.get("Sea level") : RsLocale.get("Location level");
			listPref.setSummary(summary);
		}
	}
}
