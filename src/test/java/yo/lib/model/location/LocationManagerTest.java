/*
 * Exercises LocationManager and LocationInfo under Robolectric. setUp seeds the shared
 * LocationInfoCollection with two infos read from server-shaped JSON, and each test then builds
 * fresh managers that read from it. The first test batches edits into one apply, writes the
 * manager to JSON and reads it into a second manager. The second test binds a Location to the home
 * id and checks that it follows a home move. The third checks the forecast request built for an id
 * that has no info. Infos put or changed in the collection stay visible to later lookups in the
 * same process.
 */
package yo.lib.model.location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.RsSystemContext;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtil;
import yo.lib.model.weather.WeatherRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The location list: add, select, set home, save and read back, with the infos saved beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Before
    public void setUp() throws Exception {
        // Runs before putInfo, so the infos below are read and stored only after RsSystemContext
        // is set up for this application.
        RsSystemContext.initialize(RuntimeEnvironment.getApplication());
        // Only these two ids get infos, so gn:404 stays unknown and drives the no-info cases in
        // the first and third tests.
        putInfo("gn:2643743", "London", "0:00");
        putInfo("gn:5128581", "New York City", "-5:00");
    }

    @Test
    public void keepsListHomeAndSelectionThroughSaveAndRead() throws Exception {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        // Collects every delta fired on onChange, so the test can count how many apply() produces.
        final List<LocationManagerDelta> deltas = new ArrayList<>();
        manager.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                deltas.add((LocationManagerDelta)((DeltaEvent)e).delta);
            }
        });
        manager.add("gn:2643743");
        manager.add("gn:5128581");
        // an id without info is not saved
        manager.add("gn:404");
        manager.setHomeId("gn:5128581");
        manager.setSelectedId(Location.ID_HOME);
        manager.apply();
        // A single delta for two adds, a home change and a selection change shows that edits are
        // held until apply() and then reported together.
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).all && deltas.get(0).home && deltas.get(0).selection);
        // The selection is Location.ID_HOME, so resolveId maps it through the home id to
        // gn:5128581.
        assertEquals("gn:5128581", manager.resolveId(manager.getSelectedId()));

        JSONObject json = new JSONObject();
        manager.writeJson(json);
        LocationManager read = new LocationManager(RuntimeEnvironment.getApplication());
        // Reading from json.toString() instead of the same object makes the second manager see
        // only what the text form carries.
        read.readJson(new JSONObject(json.toString()));
        // gn:404 is absent after the read, and the two saved ids keep the order in which they were
        // added.
        assertEquals(Arrays.asList("gn:2643743", "gn:5128581"), read.getIds());
        assertEquals("gn:5128581", read.getHomeId());
        assertEquals(Location.ID_HOME, read.getSelectedId());

        // a selection whose info is gone falls back to home
        json.put("selectedId", "gn:404");
        // readJson runs a second time on the same manager, so this also checks that a later read
        // replaces the earlier selection.
        read.readJson(json);
        assertEquals("gn:5128581", read.getSelectedId());

        // the info of a location is saved and read back with what the user chose for it
        LocationInfo info = LocationInfoCollection.geti().get("5128581");
        info.setName("Home");
        info.setLandscape("com.yowindow.airport");
        JSONObject infoJson = new JSONObject();
        info.writeJson(infoJson);
        LocationInfo readInfo = new LocationInfo(null);
        assertTrue(readInfo.readJson(new JSONObject(infoJson.toString())));
        assertEquals("gn:5128581", readInfo.getId());
        assertEquals("Home", readInfo.getName());
        // getName gives the name the user chose, while getServerInfo keeps the server's name, and
        // both survive the round trip.
        assertEquals("New York City", readInfo.getServerInfo().getName());
        assertEquals("com.yowindow.airport", readInfo.getLandscape());
        // The e_time_zone text -5:00 is read as -5 hours.
        assertEquals(-5f, readInfo.getTimeZone(), 0);
        // 2015-10-20 lies between 10.17:autumn and 11.22:naked in the season map, so the season is
        // autumn.
        assertEquals("autumn", readInfo.getSeasonId(TimeUtil.parseIsoDate("2015-10-20")));
    }

    @Test
    public void homeFollowsTheInfoOfTheNewHomeAfterTheHomeMoves() {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        manager.setHomeId("gn:2643743");
        manager.apply();
        // Home is set and applied before the Location binds to ID_HOME and is moved afterwards, so
        // the Location has to follow the move rather than read home only once.
        Location home = new Location(manager, "test");
        home.setLocationId(Location.ID_HOME);
        manager.setHomeId("gn:5128581");
        manager.apply();
        // Lets work posted to the main looper run before the resolved id is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("gn:5128581", home.getResolvedId());
        final List<LocationDelta> deltas = new ArrayList<>();
        // The listener is added after the move, so only the info changes below are counted.
        home.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                deltas.add((LocationDelta)((DeltaEvent)e).delta);
            }
        });

        // a landscape chosen for the new home reaches it, one chosen for the former home does not
        LocationInfo info = LocationInfoCollection.geti().get("5128581");
        info.setLandscape("com.yowindow.airport");
        info.apply();
        // Each info edit is followed by apply() and an idle before counting, the same
        // batch-then-apply order the manager uses.
        ShadowLooper.idleMainLooper();
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).info);
        info = LocationInfoCollection.geti().get("2643743");
        info.setLandscape("com.yowindow.airport");
        info.apply();
        ShadowLooper.idleMainLooper();
        // Still one delta: a change to 2643743, the former home, does not reach a Location that
        // now resolves to 5128581.
        assertEquals(1, deltas.size());
        home.dispose();
    }

    @Test
    public void aForecastRequestForALocationWithoutInfoKeepsTheDefaultProvider() {
        LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
        // gn:404 has no info to choose a provider from, so providerId stays null and only the
        // request id is set.
        WeatherRequest request = manager.createForecastLoadRequest("gn:404");
        assertEquals("forecast", request.requestId);
        assertNull(request.providerId);
    }

    private static void putInfo(String id, String name, String timeZone) throws Exception {
        // Every seeded info gets the same coordinates and season map; only the id, name and zone
        // differ.
        JSONObject server = new JSONObject().put("id", id).put("name", name).put("latitude", "40.71").put("longitude", "-74.01")
            .put("e_time_zone", timeZone).put("season_map", "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter");
        LocationInfo info = new LocationInfo(null);
        // Wrapped under a server key, the JSON becomes the server part of the info that
        // getServerInfo returns.
        assertTrue(info.readJson(new JSONObject().put("server", server)));
        LocationInfoCollection.geti().put(info);
    }
}
