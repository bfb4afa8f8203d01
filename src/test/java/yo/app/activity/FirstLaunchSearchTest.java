/*
 * Starts the main screen with no home set and the location permission never granted. It then runs
 * the shared London search steps, waits for the name in the HUD and checks that the searched place
 * was stored as the home.
 */
package yo.app.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import yo.host.Host;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The first launch, the location permission refused: the location button's search picks the home, and the main
 * screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchSearchTest {

    @Test
    public void theSearchedLocationBecomesTheHomeAndIsShown() throws Exception {
        // With no home yet, the start runs as a first launch.
        assertNull(Host.geti().getModel().getLocationManager().getHomeId());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StartRun.idle(1);
        MainScreenSteps.searchLondon(main);
        // The scene-graph dump is polled until it holds London's text node.
        MainScreenSteps.waitForHud(main, "[txt] \"London\"");
        assertEquals("gn:2643743", Host.geti().getModel().getLocationManager().getHomeId());
    }
}
