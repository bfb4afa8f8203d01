/*
 * Each test writes the location state straight into LocationManager, commits it with apply(),
 * launches the main screen and drives it with MainScreenSteps. It then checks the place name in
 * the HUD and the manager's selection. The first test grants location access, sets the device
 * position and runs a GeoLocationRequestTask to completion before the launch, so the organizer's
 * "Current location" can resolve. The second test builds a list of exactly two locations and
 * deletes the one shown.
 */
package yo.app.activity;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen takes the location organizer's pick, and its current location: the device is at Oxford, London
 * is the home (the stand-in server's sample data). It takes a location deleted in its properties, too.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizerResultTest {

    @Test
    public void thePickAndTheCurrentLocationSwitchTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These coordinates are the device position that the HUD later names as "Oxford".
        StartRun.setDeviceLocation(51.75, -1.26);
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId("gn:2643743");
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        // the place is known already, as after a first launch here: the organizer's request waits for an update
        GeoLocationRequestTask first = new GeoLocationRequestTask(locations.getGeoLocationMonitor());
        first.start();
        // first::isFinished serves as the Callable, so waitFor keeps the app running until the
        // request ends.
        MainScreenSteps.waitFor(first::isFinished);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainScreenSteps.waitForHud(main, "[txt] \"London\"");

        MainScreenSteps.pickNewYork(main);
        MainScreenSteps.waitForHud(main, "[txt] \"New York City\"");
        MainScreenSteps.pickCurrentLocation(main);
        MainScreenSteps.waitForHud(main, "[txt] \"Oxford\"");
        // Picking "Current location" must also leave geolocation switched on.
        assertTrue(locations.isGeoLocationEnabled());
        // The selected id is passed through resolveId, which must give the place the device is at.
        assertEquals("gn:2640729", locations.resolveId(locations.getSelectedId()));
    }

    @Test
    public void deletingTheShownLocationSwitchesToTheFirstLeft() throws Exception {
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId("gn:2643743");
        // clear() leaves only the two locations added next, whatever an earlier test left behind.
        locations.clear();
        locations.add("gn:2643743");
        locations.add("gn:5128581");
        locations.setSelectedId("gn:2643743");
        locations.apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainScreenSteps.waitForHud(main, "[txt] \"London\"");
        MainScreenSteps.pickNewYork(main);
        MainScreenSteps.waitForHud(main, "[txt] \"New York City\"");

        // New York is shown when it is deleted, so the screen has to move to the location that is
        // left.
        MainScreenSteps.deleteShownLocation(main);
        MainScreenSteps.waitForHud(main, "[txt] \"London\"");
        assertEquals("gn:2643743", locations.getSelectedId());
        // have() checks that the deletion removed the location from the list, and did not just
        // move the selection away.
        assertFalse(locations.have("gn:5128581"));
    }
}
