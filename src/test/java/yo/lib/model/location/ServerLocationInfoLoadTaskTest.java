/*
 * Checks ServerLocationInfoLoadTask against a StandInServer that serves files from a temporary
 * directory. setUp writes one location file, starts the server and points the YoServer singleton
 * at its URL. The load helper runs a task and pumps the main looper until the task finishes. One
 * test loads by id, checks the parsed fields and the season map, then rewrites the file and
 * reloads under the prefixed id. The other test asks for an id that has no file.
 */
package yo.lib.model.location;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import yo.lib.model.server.YoServer;
import yo.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A location's details loaded by id from the stand-in location server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLocationInfoLoadTaskTest {
    /**
     * Body served for 3067696; the test expects the first path segment as the country id and a
     * season map that returns to naked before winter.
     */
    private static final String PRAGUE = "{\"name\":\"Prague\",\"path\":\"3077311/3067695/3067696\",\"latitude\":\"50.09\","
        + "\"longitude\":\"14.42\",\"e_time_zone\":\"2:00\",\"season_map\":\"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\","
        + "\"icao\":\"LKPR\"}";
    private File myData;
    private StandInServer myServer;

    @Before
    public void setUp() throws Exception {
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        myData = Files.createTempDirectory("locations").toFile();
        // The file is named by the bare id under locations/, and a request for that id is answered
        // with this text.
        write("locations/3067696.json", PRAGUE);
        myServer = new StandInServer(myData);
        String url = myServer.start();
        // YoServer is a process-wide singleton, so it is instantiated once and afterwards only
        // re-pointed at each test's new server URL.
        if (YoServer.geti() == null) YoServer.instantiate(url);
        else YoServer.geti().setServerUrl(url);
    }

    @After
    public void tearDown() {
        // Stopped after every test because setUp starts a new server on each run.
        myServer.stop();
    }

    @Test
    public void loadsDetailsByIdAndUpdatesThemOnReload() throws Exception {
        ServerLocationInfoLoadTask task = load("3067696");
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        LocationInfo info = task.getInfo();
        // assertSame: the loaded info is the very object kept in LocationInfoCollection, not a
        // copy.
        assertSame(info, LocationInfoCollection.geti().get("3067696"));
        assertEquals("gn:3067696", info.getId());
        assertEquals("Prague", info.getName());
        assertEquals("3077311", info.getCountryId());
        assertEquals("LKPR", info.getIcao());
        assertEquals(2f, info.getTimeZone(), 0);
        assertEquals(50.09, info.getEarthPosition().getLatitude(), 1e-9);
        assertTrue(info.isComplete());
        // 01.20 comes before 02.15:naked, so it still falls in the winter that began on 11.28 of
        // the year before.
        assertEquals("winter", info.getSeasonId(TimeUtil.parseIsoDate("2015-01-20")));
        assertEquals("naked", info.getSeasonId(TimeUtil.parseIsoDate("2015-11-27")));
        // 11.27 is still in 11.01:naked, and 11.28 is already winter on the boundary day itself.
        assertEquals("winter", info.getSeasonId(TimeUtil.parseIsoDate("2015-11-28")));
        // Kept so the test can show that changed content yields a new digest.
        String digest = info.getServerInfo().getDigest();

        // a changed place is read into the same info, which tells its listeners
        final List<LocationInfoDelta> deltas = new ArrayList<>();
        info.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                deltas.add((LocationInfoDelta)((DeltaEvent)e).delta);
            }
        });
        write("locations/3067696.json", PRAGUE.replace("Prague", "Praha"));
        // Reloaded with the prefixed id gn:3067696; the same info object is updated in place
        // rather than replaced.
        task = load("gn:3067696");
        assertSame(info, task.getInfo());
        assertEquals("Praha", info.getName());
        assertTrue(!digest.equals(info.getServerInfo().getDigest()));
        assertEquals(1, deltas.size());
        // The whole reread arrives as one delta flagged all.
        assertTrue(deltas.get(0).all);
    }

    @Test
    public void aMissingIdFailsWithTheServersError() throws Exception {
        ServerLocationInfoLoadTask task = load("999");
        // The server's error text becomes the task's error message, and nothing is stored for the
        // missing id.
        assertEquals("id=1, Location not found, id=999", task.getError().getMessage());
        assertNull(task.getInfo());
        assertNull(LocationInfoCollection.geti().get("999"));
    }

    private ServerLocationInfoLoadTask load(String id) throws Exception {
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
        task.start();
        // A ten-second wall-clock limit makes a load that never finishes fail as timed out instead
        // of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs whatever the load posted to the main looper, and the short sleep leaves
            // time for the server's answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(myData, path);
        // mkdirs creates locations/ on the first write, and a later write to the same path
        // overwrites the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
