package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationFixture;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.server.StandInServer;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location organizer as the main screen opens it (the program's built-in list, London home): its rows, a
 * location added through the search, one removed, one picked; the current location found from the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationOrganizerActivityTest {
    private static StandInServer ourServer;

    @BeforeClass
    public static void startServer() throws Exception {
        ourServer = LocationFixture.startServer();
        System.setProperty("yo.server.url", ourServer.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        ourServer.stop();
    }

    @Test
    public void listsAddsThroughSearchRemovesAndPicks() throws Exception {
        LocationOrganizerActivity organizer = open();
        ListView list = organizer.findViewById(R.id.location_organizer_list);
        // Row 0 is the current-location row and row 1 the home row; the rest are the stored
        // locations, where London appears again after Los Angeles.
        assertEquals(Arrays.asList("Current location", "Home - London", "Prague", "New York City", "Innsbruck", "Tokyo", "Los Angeles", "London"), rows(list));

        // Tokyo's remove button
        list.getAdapter().getView(5, null, list).findViewById(R.id.location_organizer_item_remove).performClick();

        // The add button starts the search for result. The test fills in the query extra itself
        // and builds the search screen from that same intent.
        organizer.findViewById(R.id.location_organizer_add).performClick();
        ShadowActivity.IntentForResult searchIntent = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEARCH, searchIntent.intent.getAction());
        searchIntent.intent.putExtra("query", "paris");
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent.intent).setup().get();
        final ListView found = search.findViewById(R.id.location_search_list);
        // The search answers off the main thread, so the test waits for the first suggestion row
        // before clicking it.
        LocationFixture.waitFor(() -> found.getAdapter().getCount() > 0);
        shadowOf(found).performItemClick(0);
        // Picking starts further work, so the test waits for the search screen to finish as well.
        LocationFixture.waitFor(search::isFinishing);
        shadowOf(organizer).receiveResult(searchIntent.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Tokyo is gone and Paris is appended as the last row.
        assertEquals(Arrays.asList("Current location", "Home - London", "Prague", "New York City", "Innsbruck", "Los Angeles", "London", "Paris"), rows(list));

        // Index 7 is Paris: 0 is the current location, 1 the home, 2 to 6 run from Prague through
        // London, and 7 is Paris.
        shadowOf(list).performItemClick(7);
        assertTrue(organizer.isFinishing());
        Intent result = shadowOf(organizer).getResultIntent();
        assertEquals(LocationFixture.PARIS_ID, result.getStringExtra("selectedId"));
        // The ids follow the stored rows' order from Prague to Paris, one per row after the home
        // row, with no entry for the removed Tokyo row.
        assertEquals(Arrays.asList("gn:3067696", "gn:5128581", "gn:2775220", "gn:5368361", "gn:2643743", LocationFixture.PARIS_ID), result.getStringArrayListExtra("ids"));
        assertEquals("gn:2643743", result.getStringExtra("homeId"));
        // Picking a fixed location leaves geolocation off, so the stored false overrides the
        // default true passed to getBooleanExtra.
        assertFalse(result.getBooleanExtra("geoLocationEnabled", true));
    }

    @Test
    public void theCurrentLocationIsTheNearestPlaceTheServerKnows() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The point 48.86, 2.33 lies within about 0.03 degrees of the fixture's Paris (48.85341,
        // 2.3488) and far from London and New York City.
        StartRun.setDeviceLocation(48.86, 2.33);

        final LocationOrganizerActivity organizer = open();
        ListView list = organizer.findViewById(R.id.location_organizer_list);
        shadowOf(list).performItemClick(0);
        // Finding the place for the device position is waited for, because the organizer finishes
        // only after that work completes off the main thread.
        LocationFixture.waitFor(organizer::isFinishing);
        Intent result = shadowOf(organizer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertTrue(result.getBooleanExtra("geoLocationEnabled", false));
        // The current-location pick is reported as Location.ID_HOME, and the place found is
        // carried in geoLocationInfo.
        assertEquals(Location.ID_HOME, result.getStringExtra("selectedId"));
        assertEquals(LocationFixture.PARIS_ID, ((GeoLocationInfo) result.getSerializableExtra("geoLocationInfo")).getLocationId());
    }

    /** Opens the organizer with the extras that the main screen sends. */
    private static LocationOrganizerActivity open() {
        LocationManager lm = Host.geti().getModel().getLocationManager();
        // The home is set before the extras are read, so homeId and the Home row both name London.
        lm.setHomeId("gn:2643743");
        Intent intent = new Intent();
        intent.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
        intent.putExtra("selectOnChoice", true);
        intent.putExtra("selectedId", lm.getSelectedId());
        // The list goes out under yo.app.ids, while the organizer's result returns it under ids.
        intent.putStringArrayListExtra("yo.app.ids", lm.getIds());
        intent.putExtra("homeId", lm.getHomeId());
        intent.putExtra("geoLocationEnabled", lm.isGeoLocationEnabled());
        return Robolectric.buildActivity(LocationOrganizerActivity.class, intent).setup().get();
    }

    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row texts come from the item name view, through the search test's shared rowText
            // helper.
            texts.add(LocationSearchActivityTest.rowText(list, i, R.id.location_organizer_item_name));
        }
        return texts;
    }
}
