package yo.tv;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import rs.lib.unit.UnitManager;
import rs.lib.unit.Units;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.daydream.HomeFixture;
import yo.host.model.options.OptionsSound;
import yo.start.StartRun;
import yo.tv.settings.TvSettingsFragment;
import yo.tv.settings.TvSoundFragment;
import yo.tv.settings.TvUnitFragment;
import yo.tv.settings.TvUnitSystemFragment;
import yo.tv.settings.TvUnitsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen on a TV (a TV's screen and UI mode): the TV root with the home location's weather; its settings
 * button opens the TV settings, whose steps (clicked as the remote clicks them) change the unit system, a unit and
 * the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TvTest {
    private ActivityController<MainActivity> myMain;

    @BeforeClass
    public static void startServer() throws Exception {
        HomeFixture.start();
    }

    @Before
    public void startOnATv() throws Exception {
        HomeFixture.makeHome();
        StartRun.setQualifiers("w960dp-h540dp-land-television-mdpi");
        myMain = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void closeTheScreen() {
        myMain.pause().stop().destroy();
        StartRun.idle(0);
    }

    @Test
    public void mainActivityOpensTheTvRootWithTheWeather() {
        assertTrue(root() instanceof TvRootFragment);
        waitForScene("\"Dreamville\"");
        waitForScene("\"" + HomeFixture.temperature() + "\"");
    }

    @Test
    public void theTvSettingsChangeTheUnitSystemAUnitAndTheSound() {
        myMain.get().findViewById(R.id.tv_settings_button).performClick();
        click(TvSettingsFragment.class, 2); // Units
        click(TvUnitsFragment.class, 1); // Unit system
        click(TvUnitSystemFragment.class, 0); // us, metric, uk...
        back();
        assertEquals("us", UnitManager.geti().getUnitSystem().getId());

        click(TvUnitsFragment.class, 2); // Temperature
        for (GuidedAction action : current(TvUnitFragment.class).getActions()) {
            if (Units.getPostfix("c").equals(action.getTitle().toString())) click(TvUnitFragment.class, action.getId());
        }
        back();
        assertEquals("custom", UnitManager.geti().getUnitSystem().getId());
        assertEquals("c", UnitManager.geti().getUnitSystem().getUnit("temperature"));

        back();
        click(TvSettingsFragment.class, 3); // Sound
        click(TvSoundFragment.class, 3); // 30%
        assertEquals(0.3f, OptionsSound.getVolume(), 0.001f);
        StartRun.idle(1);
        assertEquals(0.3f, ((TvRootFragment) root()).getApp().getSoundManager().getVolume(), 0.001f);

        back();
        click(TvSettingsFragment.class, 3); // Sound again: 30% alone is checked
        for (GuidedAction action : current(TvSoundFragment.class).getActions()) {
            assertEquals(action.getTitle().toString(), action.getId() == 3, action.isChecked());
        }
    }

    private Object root() {
        return myMain.get().getFragmentManager().findFragmentById(R.id.dock);
    }

    private <T extends GuidedStepFragment> T current(Class<T> type) {
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(myMain.get().getFragmentManager());
        assertTrue(String.valueOf(step), type.isInstance(step));
        return type.cast(step);
    }

    /** The remote's OK on the step's action with the id. */
    private void click(Class<? extends GuidedStepFragment> type, long actionId) {
        StartRun.idle(0);
        GuidedStepFragment step = current(type);
        List<GuidedAction> actions = step.getActions();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getId() == actionId) {
                step.getGuidedActionsStylist().getActionsGridView().findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        StartRun.idle(0);
    }

    /**
     * The remote's Back: the activity pops its fragments' back stack, the previous step comes back (under Robolectric
     * an activity's onBackPressed only finishes it, so the pop is done here as the platform's Activity does it).
     */
    private void back() {
        assertTrue(myMain.get().getFragmentManager().popBackStackImmediate());
        StartRun.idle(0);
    }

    private void waitForScene(String text) {
        String scene = "";
        for (int i = 0; i < 30 && !scene.contains(text); i++) {
            StartRun.idle(1);
            scene = StartRun.sceneGraphs(myMain.get().getWindow().getDecorView());
        }
        assertTrue(text + " not in\n" + scene, scene.contains(text));
    }

}
