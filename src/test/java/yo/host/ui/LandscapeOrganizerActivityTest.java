package yo.host.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rs.lib.D;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationFixture;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.system.gallery.LandscapeGalleryTest;
import yo.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape organizer as the main screen opens it (the favourite landscapes, the current one selected): the
 * built-in landscapes, the free edition's demos, the pick that the main screen reads; a saved landscape picked
 * through "Open..." (a beta row) and the gallery that its chooser offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeOrganizerActivityTest {
    /**
     * Shared by all tests of the class; it is started once before them and stopped after them.
     */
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

    @After
    public void noBeta() {
        // D.beta is a static flag, so a test that sets it would otherwise leave the beta row in
        // place for the tests that follow.
        D.beta = false;
    }

    @Test
    public void listsTheBuiltInLandscapesMarksTheDemosAndReturnsThePick() {
        LandscapeOrganizerActivity organizer = open();
        ListView list = organizer.findViewById(R.id.landscape_organizer_list);
        assertEquals(builtInRows(), rows(list));

        // Rows are listed in the favourites' order, so the airport's index there is also its row
        // position. builtInRows() has already asserted that the airport is among the favourites,
        // so this index is not -1 when the click runs.
        int airport = favorites().indexOf(LandscapeInfo.NATIVE_ID_PREFIX + "airport");
        shadowOf(list).performItemClick(airport);
        // A click on an ordinary row finishes the organizer at once with RESULT_OK and the clicked
        // id under selectedId: the airport here, not the preselected sky.
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals(LandscapeInfo.NATIVE_ID_PREFIX + "airport", shadowOf(organizer).getResultIntent().getStringExtra("selectedId"));
    }

    @Test
    public void picksASavedLandscapeFromTheGalleryThatOpenOffers() throws Exception {
        D.beta = true;
        // A saved landscape file is written first so the gallery has an item to offer; its path is
        // what the pick must return.
        File park = LandscapeGalleryTest.writeYla("Park");
        // The storage-read permission is granted before the organizer opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LandscapeOrganizerActivity organizer = open();
        ListView list = organizer.findViewById(R.id.landscape_organizer_list);
        ArrayList<String> expected = builtInRows();
        // With D.beta set, the rows are the same built-in captions shifted down by one, with
        // "Open..." at index 0.
        expected.add(0, "Open...");
        assertEquals(expected, rows(list));

        shadowOf(list).performItemClick(0);
        // Clicking "Open..." does not finish the organizer; it starts a chooser for result that
        // wraps an ACTION_PICK intent.
        ShadowActivity.IntentForResult chooser = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_PICK, chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Parcelable[] offered = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Exactly one extra target is offered beside the pick, and it is the intent that opens the
        // gallery.
        assertEquals(1, offered.length);
        LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class, (Intent) offered[0]).setup().get();
        // The first grid cell is clicked; the final check holds only if that cell is the written
        // Park landscape.
        shadowOf((GridView) gallery.findViewById(R.id.image_gridview)).performItemClick(0);

        // The gallery's result code and data are fed back as the chooser request's result. The
        // organizer then finishes with the file path as selectedId.
        shadowOf(organizer).receiveResult(chooser.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        assertEquals(park.getPath(), shadowOf(organizer).getResultIntent().getStringExtra("selectedId"));
    }

    /** With the extras that MobileFragment.openLandscapeOrganizer sends. */
    private static LandscapeOrganizerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class);
        // The ids extra decides which rows appear and in what order; selectedId preselects the sky
        // landscape.
        intent.putStringArrayListExtra("ids", favorites());
        intent.putExtra("selectedId", LandscapeInfo.NATIVE_ID_PREFIX + "sky");
        return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
    }

    private static ArrayList<String> favorites() {
        // Read from the host's model on each call, so the expected rows and the launch extras
        // agree on the same list.
        return Host.geti().getModel().getFavoriteLandscapes().getIds();
    }

    /** The built-in landscapes of the build, in the favourites' order; the free edition has Village and Sky only in full. */
    private static ArrayList<String> builtInRows() {
        // A caption for each built-in id; all but Village and Sky carry the demo suffix.
        Map<String, String> rows = new HashMap<>();
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "americana", "Americana (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "airport", "Airport (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "village", "Village");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "town", "Town (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "valley", "Valley (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "oriental", "Oriental (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "seaside", "Seaside (Demo)");
        rows.put(LandscapeInfo.NATIVE_ID_PREFIX + "sky", "Sky");
        ArrayList<String> expected = new ArrayList<>();
        // An id absent from the map adds null, so any favourite without a caption here makes the
        // later list comparison fail.
        for (String id : favorites()) {
            expected.add(rows.get(id));
        }
        // Guards the airport lookup in the first test: without this check, indexOf could yield -1
        // and the click would reach no row.
        assertTrue(expected.contains("Airport (Demo)"));
        return expected;
    }

    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Calling getView with a null convert view inflates a fresh row for each position, so
            // no recycled view can carry another row's text.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.landscape_item)).getText().toString());
        }
        return texts;
    }
}
