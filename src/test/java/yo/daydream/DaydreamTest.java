/*
 * Goes from the dream settings screen to a running dream. Clicks in the settings fragment and the
 * seek bar change OptionsDream, which pausing the settings activity is expected to save. A
 * YoDreamService built and attached through StartRun must then pick those values up. The dream's
 * scene graph is polled until the home's temperature appears, and then the app's role, the window
 * flags and the sound volume are checked. Detaching the service and destroying its DreamActivity
 * must release its app.
 */
package yo.daydream;

import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamService;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.SeekBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import yo.app.R;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screen saver: its settings screen saves sound, full screen and night mode; the system's dream then shows the
 * home location's landscape and weather with them, until the system ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
    private YoDreamService myDream;
    private ActivityController<DreamActivity> myDreamActivity;

    /**
     * HomeFixture.start has to run before the program starts, so it sits in a class-level hook.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        HomeFixture.start();
    }

    @Test
    public void theSettingsAreSavedAndTheDreamShowsTheHomeLandscapeAndWeatherWithThem() throws Exception {
        String landscape = HomeFixture.makeHome();
        ActivityController<DreamSettingsActivity> settings = Robolectric.buildActivity(DreamSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Full screen is read before the click, so the test holds whatever default the options
        // start with and the click toggles it.
        boolean fullScreen = OptionsDream.isFullscreen();
        fragment.findPreference("full_screen").performClick();
        fragment.findPreference("night_mode").performClick();
        ((SeekBar) settings.get().findViewById(R.id.seekBar)).setProgress(30);
        // The assertions follow the pause, the point at which the settings are expected to be
        // saved.
        settings.pause();
        assertEquals(!fullScreen, OptionsDream.isFullscreen());
        assertTrue(OptionsDream.isNightMode());
        // Progress 30 on the seek bar is expected back as a volume of 0.3.
        assertEquals(0.3f, OptionsDream.getSoundVolume(), 0.001f);

        myDream = Robolectric.buildService(YoDreamService.class).create().get();
        myDreamActivity = StartRun.attachDream(myDream);
        String temperature = HomeFixture.temperature();
        DaydreamApp app = ReflectionHelpers.getField(myDream, "myApp");
        String scene = "";
        // The loop idles at most 30 single steps. It stops as soon as the temperature text
        // appears, quoted the way the scene dump writes strings.
        for (int i = 0; i < 30 && !scene.contains("\"" + temperature + "\""); i++) {
            StartRun.idle(1);
            scene = StartRun.sceneGraphs(myDream.getWindow().getDecorView());
        }
        // The scene string is the failure message, so a miss prints what the dream drew. In that
        // dump the landscape class name is followed by a comma.
        assertTrue(scene, scene.contains("\"Dreamville\"") && scene.contains(landscape + ","));
        assertEquals(2, app.getRole());
        assertEquals(!fullScreen, myDream.isFullscreen());
        // Night mode, switched on above, leaves the screen not bright.
        assertFalse(myDream.isScreenBright());
        assertEquals(0.3f, app.getSoundManager().getVolume(), 0.001f);

        // the system ends the dream: detached, its window gone with the DreamActivity
        ((IDreamService) ReflectionHelpers.getField(myDream, "mDreamServiceWrapper")).detach();
        // Idling after each step lets the detach, and then the activity's teardown, run their
        // posted work before the next check.
        StartRun.idle(0);
        myDreamActivity.pause().stop().destroy();
        StartRun.idle(0);
        // A null myApp shows that the dream released its app on the way out.
        assertNull(ReflectionHelpers.getField(myDream, "myApp"));
    }
}
