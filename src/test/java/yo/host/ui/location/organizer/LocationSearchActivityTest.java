package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationFixture;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location search as the main screen opens it: the server's suggestions, the pick, the rows that tell of
 * nothing found and of a server that doesn't answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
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
    public void theFirstLaunchPicksItsHomeFromTheSearch() throws Exception {
        // No home is set yet when the search opens with initialHomeSearch.
        assertNull(Host.geti().getModel().getLocationManager().getHomeId());
        LocationSearchActivity activity = search("Paris", YoServer.geti().locationServerUrl);
        ListView list = activity.findViewById(R.id.location_search_list);
        assertEquals("Paris", rowText(list, 0, android.R.id.text1));
        // A suggestion row shows the place in text1 and its country in text2.
        assertEquals("France", rowText(list, 0, android.R.id.text2));

        shadowOf(list).performItemClick(0);
        LocationFixture.waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(LocationFixture.PARIS_ID, result.getStringExtra("extraLocationId"));
        assertEquals("Paris", result.getStringExtra("extraName"));
        // The flag sent in is handed back in the result.
        assertTrue(result.getBooleanExtra("initialHomeSearch", false));
        // the details that the home needs came with the pick
        LocationInfo info = LocationInfoCollection.geti().get(LocationFixture.PARIS_ID);
        // The pick also stores complete details; the fixture's latitude 48.85341 is checked to
        // within 1e-6.
        assertTrue(info.isComplete());
        assertEquals(48.85341, info.getEarthPosition().getLatitude(), 1e-6);
    }

    @Test
    public void nothingFoundAndAServerDownShowTheirRows() throws Exception {
        LocationSearchActivity activity = search("zzz", YoServer.geti().locationServerUrl);
        ListView list = activity.findViewById(R.id.location_search_list);
        assertEquals("Nothing was found for \"zzz\"", rowText(list, 0, android.R.id.text1));
        // The message row is not a place, so clicking it must leave the screen open.
        shadowOf(list).performItemClick(0);
        assertFalse(activity.isFinishing());

        // A second server is started only to get an address and is then stopped, so requests to
        // that address fail.
        StandInServer down = LocationFixture.startServer();
        String url = down.getUrl();
        down.stop();
        list = search("london", url).findViewById(R.id.location_search_list);
        assertEquals("Network error", rowText(list, 0, android.R.id.text1));
    }

    /** Opens the search as the main screen does, with the text to search, and waits for its rows. */
    private static LocationSearchActivity search(String query, String serverUrl) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        // Passing the server address in the intent lets the second test aim one search at the
        // stopped server.
        intent.putExtra("extraServerUrl", serverUrl);
        intent.putExtra("extraLanguage", "en");
        intent.putExtra("initialHomeSearch", true);
        LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.location_search_list);
        // Returns once any row exists, whether it is a suggestion or a message row.
        LocationFixture.waitFor(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Shared with the organizer test: getView with no convert view builds a fresh row, and the
     * text view with the given id is read from it.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
