/*
 * Builds the top-level TV settings screen, where each row is a guided action whose description
 * shows the current value. Clicks are routed by action id. They either launch the system daydream
 * settings activity or push a nested guided step for units or sound. When this screen starts again
 * after a nested step, onStart re-reads the units and sound summaries so the rows reflect any
 * change.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

import rs.lib.D;
import rs.lib.R;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.app.AppUtil;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Version;
import yo.host.model.options.OptionsSound;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

@SuppressLint("NewApi")
public class TvSettingsFragment extends GuidedStepFragment {
	/**
	 * These are the action ids. onGuidedActionClicked casts the long id back to int and switches
	 * on these values.
	 */
	private static final int ID_DAYDREAM = 1;
	private static final int ID_UNITS = 2;
	private static final int ID_SOUND = 3;
	private static final int ID_LOCATIONS = 4;
	/**
	 * References are kept so onStart can update descriptions in place. myDaydreamAction stays null
	 * whenever the daydream row is not added.
	 */
	private GuidedAction myDaydreamAction;
	private GuidedAction myUnitsAction;
	private GuidedAction mySoundAction;
	private GuidedAction myLocationsAction;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = RsLocale.get("Options");
		// When the localized text equals the key itself, the English label Settings is shown
		// instead.
		if (title.equals("Options")) title = "Settings";
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), yo.app.R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The daydream row is left out for the Amazon store build. In debug builds it is also left
		// out on any device whose manufacturer reports Amazon.
		if (Version.STORE != HostModel.Store.AMAZON && !(D.debug && RsUtil.equal(Build.MANUFACTURER, "Amazon"))) {
			myDaydreamAction = new GuidedAction.Builder(getActivity())
		    		.id((long) ID_DAYDREAM)
		    		.title(RsLocale.get("Daydream"))
		    		.description(RsLocale.get("Set As Daydream"))
		    		.build();
			actions.add(myDaydreamAction);
		}
		String unitsSummary = getUnitsDescription();
		myUnitsAction = new GuidedAction.Builder(getActivity())
	    		.id((long) ID_UNITS)
	    		.title(RsLocale.get("Units"))
	    		.description(unitsSummary)
	    		.build();
		actions.add(myUnitsAction);
		String soundSummary = getSoundDescription();
		mySoundAction = new GuidedAction.Builder(getActivity())
				.id((long) ID_SOUND)
				.title(RsLocale.get("Sound"))
				.description(soundSummary)
				.build();
		actions.add(mySoundAction);
		super.onCreateActions(actions, savedInstanceState);
	}
	
	private String getUnitsDescription() {
		return AppUtil.formatUnitSystemSummary();
	}
	
	private String getSoundDescription() {
		// Volume is a fraction scaled to a percent and truncated toward zero. For example, 0.57
		// gives 57, and 0.999 gives 99.9, which becomes 99.
		int volumePercent = (int)(OptionsSound.getVolume() * 100);
		String description = "" + volumePercent + "%";
		return description;
	}
	
	private String getLocationsDescription() {
		String homeLocationId = Host.geti().getModel().getLocationManager().getSafeHomeId();
		// The home id is resolved first, and its location info supplies the name shown after the
		// localized Home label.
		LocationInfo info = LocationInfoCollection.geti().get(homeLocationId);
		String suffix = RsLocale.get("Home") + ": " + info.getName();
		return suffix;
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int actionId = (int)action.getId();
		switch (actionId) {
		case ID_DAYDREAM:
			onDaydream();
			break;
		case ID_UNITS:
			onUnits();
			break;
		case ID_SOUND:
			onSound();
			break;
		case ID_LOCATIONS:
			onLocations();
			break;
		}
		// The base call runs after dispatch for every id, including ids the switch does not
		// handle.
		super.onGuidedActionClicked(action);
	}

	@Override
	public void onStart() {
		super.onStart();
		String unitsSummary = getUnitsDescription();
		// This relies on onCreateActions having built the units action before the first start. The
		// sound action is null-checked, but the units action is not.
		myUnitsAction.setDescription(unitsSummary);
		if (mySoundAction != null) {
			String soundSummary = getSoundDescription();
			mySoundAction.setDescription(soundSummary);
		}
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void onDaydream() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// This targets the system TV settings daydream screen by explicit package and class name.
		intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
		// The system TV settings app may be missing on some devices
		if (RsAndroidUtil.isCallable(getActivity(), intent)) {
			getActivity().startActivity(intent);
		}
	}
	
    private void onUnits () {
    	FragmentManager fm = getFragmentManager();
    	// Pushes the units step on top of this one. The summaries shown here are refreshed in
    	// onStart once this screen is started again.
    	GuidedStepFragment.add(fm, new TvUnitsFragment());
    }
    
    private void onSound () {
    	FragmentManager fm = getFragmentManager();
    	GuidedStepFragment.add(fm, new TvSoundFragment());
    }
    
    private void onLocations () {
    	D.p("onLocations()");
    }
    
}
