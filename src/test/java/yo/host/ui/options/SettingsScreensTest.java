/*
 * Builds each settings activity with Robolectric, finds its preference fragment through
 * fragment(), and clicks preferences or their dialogs the way a user would. Option values are
 * asserted only after pause(), and they are read back from the host's static option stores.
 * Screens that hand a decision back, such as the full-version request and the report request from
 * the advanced screen, are checked through their result codes and finishing state. D.debug is
 * switched on for the weather test only and restored in a finally block.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.D;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.OptionsDebug;
import yo.host.model.options.OptionsGeneral;
import yo.host.model.options.OptionsSound;
import yo.host.model.options.OptionsWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens, each started as Android starts it once the program (the manifest's application) runs: the
 * user's choices reach the options that the program reads, and the choices that the caller acts on reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The fragment that a settings screen puts in android.R.id.content. */
    private static YoPreferenceFragment fragment(ActivityController<? extends YoPreferenceActivity> screen) {
        // The fragment sits in android.R.id.content of the support fragment manager; the cast
        // fails for a screen that puts anything else there.
        return (YoPreferenceFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aUnitSystemAndThenASingleUnitAreSelected() {
        ActivityController<UnitsSettingsActivity> units = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        fragment(units).findPreference("unit_system").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // us, metric, uk...
        // The choice is asserted after pause, which is the point at which the test expects it to
        // reach UnitManager.
        units.pause();
        assertEquals("metric", UnitManager.geti().getUnitSystem().getId());

        // A fresh screen reads the saved system, so the temperature list starts at metric's c.
        units = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
        ListPreference temperature = (ListPreference) fragment(units).findPreference("temperature");
        assertEquals("c", temperature.getValue());
        temperature.performClick();
        // The list preference's dialog is shown as a DialogFragment, and it exists only once the
        // main looper runs the pending transaction.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) units.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1); // °C, °F
        // Idling again lets the click's change be delivered before pausing.
        ShadowLooper.idleMainLooper();
        units.pause();
        UnitSystem system = UnitManager.geti().getUnitSystem();
        // Changing one unit away from metric turns the system into custom: temperature becomes f
        // while wind speed keeps metric's mps.
        assertEquals("custom", system.getId());
        assertEquals("f", system.getUnit("temperature"));
        assertEquals("mps", system.getUnit("wind_speed"));
    }

    @Test
    public void soundParallaxAndFullScreenChangeTheOptions() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The seek bar belongs to the sound row, which has to be scrolled into view and laid out
        // before findViewById can reach it.
        fragment(settings).scrollToPreference("sound");
        ShadowLooper.idleMainLooper();
        // Current values are captured first because each click toggles them, so the check is for
        // the opposite value whatever the starting state.
        boolean parallax = OptionsGeneral.isParallaxEnabled();
        boolean fullScreen = OptionsGeneral.isImmersiveModeEnabled();
        ((SeekBar) settings.get().findViewById(R.id.seekBar)).setProgress(30);
        fragment(settings).findPreference("parallax_effect").performClick();
        fragment(settings).findPreference("full_screen").performClick();
        settings.pause();
        // Progress 30 is saved as a volume of 0.3, to within 0.001.
        assertEquals(0.3f, OptionsSound.getVolume(), 0.001f);
        assertEquals(!parallax, OptionsGeneral.isParallaxEnabled());
        assertEquals(!fullScreen, OptionsGeneral.isImmersiveModeEnabled());
    }

    @Test
    public void aRotatedSettingsScreenShowsOneList() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // recreate mimics a rotation; the restored screen must not add a second fragment beside
        // the one the fragment manager restores.
        settings.recreate();
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void getFullVersionIsOfferedInTheFreeEditionAndAskedOfTheCaller() {
        // The row is expected only in the free edition, so the test checks that edition first.
        assertTrue(Host.geti().getModel().getLicenseManager().isFree());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        fragment(settings).findPreference("get_full_version").performClick();
        // The screen does not handle the purchase itself; it finishes with RESULT_GET_FULL_VERSION
        // for its caller.
        assertEquals(SettingsActivity.RESULT_GET_FULL_VERSION, shadowOf(settings.get()).getResultCode());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void advancedSwitchesFunAndSendReportIsPassedToTheCallerOfSettings() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        fragment(settings).findPreference("advanced").performClick();
        Intent request = shadowOf(settings.get()).getNextStartedActivity();
        // The advanced row opens AdvancedActivity, which is built here from the very intent that
        // was started.
        assertEquals(AdvancedActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<AdvancedActivity> advanced = Robolectric.buildActivity(AdvancedActivity.class, request).setup();
        // The redeem-code and restore-privileges rows are present on the advanced screen.
        assertNotNull(fragment(advanced).findPreference("redeem_code"));
        assertNotNull(fragment(advanced).findPreference("restore_privileges"));
        boolean fun = OptionsGeneral.isFunEnabled();
        fragment(advanced).findPreference("fun").performClick();
        fragment(advanced).findPreference("send_report").performClick();
        // Send report finishes the advanced screen at once.
        assertTrue(advanced.get().isFinishing());
        advanced.pause();
        assertEquals(!fun, OptionsGeneral.isFunEnabled());

        // Feeding the advanced screen's result code back to settings makes settings finish too,
        // with RESULT_SEND_REPORT_CODE.
        shadowOf(settings.get()).receiveResult(request, shadowOf(advanced.get()).getResultCode(), null);
        assertEquals(SettingsActivity.RESULT_SEND_REPORT_CODE, shadowOf(settings.get()).getResultCode());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void debugSettingsSwitchTheFpsCounterAndTheDebugPanel() {
        ActivityController<DebugSettingsActivity> debug = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
        boolean fps = OptionsDebug.isFpsCounterVisible();
        boolean panel = OptionsDebug.isPanelVisible();
        fragment(debug).findPreference("fps_counter").performClick();
        fragment(debug).findPreference("debug_panel").performClick();
        debug.pause();
        assertEquals(!fps, OptionsDebug.isFpsCounterVisible());
        assertEquals(!panel, OptionsDebug.isPanelVisible());
    }

    @Test
    public void aWeatherProviderTypedInADebugBuildIsSavedAndShownBack() {
        // D.debug is static, so it is reset in finally even if an assertion fails.
        D.debug = true;
        try {
            ActivityController<WeatherSettingsActivity> weather = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
            fragment(weather).findPreference("current_provider").performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(" metar ");
            // The typed provider id has spaces around it; confirming with the positive button
            // saves it trimmed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            weather.pause();
            assertEquals("metar", OptionsWeather.getCurrentProviderId());

            weather = Robolectric.buildActivity(WeatherSettingsActivity.class).setup();
            // A fresh screen shows the saved id as the preference summary.
            assertEquals("metar", fragment(weather).findPreference("current_provider").getSummary());
        } finally {
            D.debug = false;
        }
    }
}
