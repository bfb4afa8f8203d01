/*
 * Checks a first start and a second one inside a single test. The first start must give the host,
 * a model with the built-in location ids and no home, a finished preload and the locale texts. The
 * test then sets a home, turns parallax off and waits until options.json in the files folder holds
 * the home id. Calling onCreate again must create a new Host that reads that file back. waitFor,
 * which HostGeoLocationTest also uses, polls its condition while idling the main looper.
 */
package yo.host;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rs.lib.locale.RsLocale;
import yo.host.model.HostModel;
import yo.host.model.options.Options;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.LandscapeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (the manifest's application): the host with its model, the options read from the files
 * folder, the server and the preload; what the user chose is saved and read back by the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void startsWithTheModelAndReadsTheSavedOptionsBackAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Host host = Host.geti();
        assertNotNull(host);
        assertNull(host.poorAndroidException);
        assertNotNull(YoServer.geti());
        HostModel model = host.getModel();
        LocationManager locations = model.getLocationManager();
        // a first start: the built-in locations, no home yet
        assertEquals(Arrays.asList("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743"), locations.getIds());
        assertNull(locations.getHomeId());
        assertNotNull(locations.getGeoLocationMonitor());
        // With no landscape chosen, London resolves to the native sky landscape.
        assertEquals(LandscapeInfo.NATIVE_ID_PREFIX + "sky", model.getResolvedLandscapeStringForLocationId("gn:2643743"));
        waitFor(() -> host.getPreloadTask().isFinished());
        assertTrue(host.getPreloadTask().isSuccess());
        assertEquals("Landscape saved successfully", RsLocale.get("Landscape saved successfuly"));

        locations.setHomeId("gn:2643743");
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        OptionsGeneral.setParallaxEnabled(false);
        Options.geti().apply();
        final File file = new File(app.getFilesDir(), "options.json");
        // The save is asynchronous. Waiting for homeLocationId in the file's text makes sure the
        // restart reads the new options rather than an earlier or empty file.
        waitFor(() -> file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("homeLocationId"));

        // Running onCreate again acts as the next start: a different Host must appear and read the
        // saved file.
        app.onCreate();
        assertNotSame(host, Host.geti());
        LocationManager read = Host.geti().getModel().getLocationManager();
        assertEquals("gn:2643743", read.getHomeId());
        assertEquals(Location.ID_HOME, read.getSelectedId());
        assertEquals("gn:2643743", read.resolveId(Location.ID_HOME));
        // A home read back from the file counts as confirmed.
        assertTrue(Host.geti().getModel().homeLocationConfirmed);
        assertFalse(OptionsGeneral.isParallaxEnabled());
    }

    /** Runs the main looper until the condition holds; the preload and the save work on other threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second limit runs from the first call. Each round idles the main looper so that
        // callbacks posted from the worker threads run, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
