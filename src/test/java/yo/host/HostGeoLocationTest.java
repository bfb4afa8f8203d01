/*
 * Serves London and New York City from a temporary folder through a StandInServer, points YoServer
 * at it and places the device near London. It then runs first-launch detection twice: once with
 * the fine location permission granted, once with both location permissions denied.
 * detectFirstLocation starts a GeoLocationRequestTask on the location manager's monitor and waits
 * for it through HostStartTest.waitFor. It then hands whatever the task found to
 * addFirstAutoDetectedLocation, so the two tests share one path and differ only in the
 * permissions.
 */
package yo.host;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;
import yo.server.StandInServer;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first home location from the device's location, through the host's geo location monitor (Play services'
 * stand-in over Android's LocationManager) and the location server, as the first launch asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostGeoLocationTest {
    private StandInServer myServer;

    @Before
    public void setUp() throws Exception {
        File data = Files.createTempDirectory("geo").toFile();
        // Each file is named by the number in a gn: id, as the expected home id gn:2643743 shows.
        // The second city gives the lookup a wrong answer it must not pick.
        write(data, "locations/2643743.json", "{\"name\":\"London\",\"latitude\":\"51.51\",\"longitude\":\"-0.13\",\"e_time_zone\":\"0:00\"}");
        write(data, "locations/5128581.json", "{\"name\":\"New York City\",\"latitude\":\"40.71\",\"longitude\":\"-74.01\",\"e_time_zone\":\"-5:00\"}");
        myServer = new StandInServer(data);
        YoServer.geti().setServerUrl(myServer.start());
        // 51.5, -0.12 lies within a few hundredths of a degree of London's 51.51, -0.13 and far
        // from New York, so London is the expected answer.
        StartRun.setDeviceLocation(51.5, -0.12);
    }

    @After
    public void tearDown() {
        // Stopped after each test, since setUp starts a new server for every test.
        myServer.stop();
    }

    @Test
    public void theHomeComesFromTheDeviceLocationWhenAllowed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = Host.geti().getModel().getLocationManager();
        GeoLocationRequestTask task = detectFirstLocation(locations);
        assertNull(task.getError());
        assertEquals("London", task.locationInfo.getName());
        assertEquals("gn:2643743", locations.getHomeId());
    }

    @Test
    public void aRefusedPermissionLeavesTheHomeUnset() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = Host.geti().getModel().getLocationManager();
        GeoLocationRequestTask task = detectFirstLocation(locations);
        // The refused permission comes back as the task's error, not as a thrown exception.
        assertEquals("Permission denied", task.getError().getMessage());
        assertNull(locations.getHomeId());
    }

    /** What the first launch does: ask the monitor where the device is and make that the home. */
    private static GeoLocationRequestTask detectFirstLocation(LocationManager locations) throws Exception {
        final GeoLocationRequestTask task = new GeoLocationRequestTask(locations.getGeoLocationMonitor());
        // Ten seconds, the same span as waitFor's own limit.
        task.timeoutMs = 10000;
        task.start();
        HostStartTest.waitFor(() -> task.isFinished());
        // Called even when the task failed, with whatever locationInfo it holds; in the refused
        // case the home must stay null.
        locations.addFirstAutoDetectedLocation(task.locationInfo);
        locations.apply();
        return task;
    }

    private static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
