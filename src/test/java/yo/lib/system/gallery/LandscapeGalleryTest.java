/*
 * Writes landscape archives and one folder into the gallery directory that PhotoIO gives. It then
 * opens the LandscapeGallery activity through Robolectric and drives its GridView. Names are read
 * from each cell's text view, a click picks a landscape, and checked items run share or delete
 * from the grid's choice action mode. A StandInServer from LocationFixture is started once for the
 * class, and its URL is set as the yo.server.url system property before any activity opens.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.host.ui.location.LocationFixture;
import yo.lib.R;
import yo.lib.skyeraser.core.PhotoIO;
import yo.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved landscapes' gallery as the image choosers offer it, over .yla files made here: the grid, a broken
 * file dropped, a landscape opened; a selection shared, then deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeGalleryTest {
    /**
     * Shared by every test in the class; started before them all and stopped after them all.
     */
    private static StandInServer ourServer;

    @BeforeClass
    public static void startServer() throws Exception {
        ourServer = LocationFixture.startServer();
        // Set before any gallery opens, so code that reads this property gets the server's URL.
        System.setProperty("yo.server.url", ourServer.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        ourServer.stop();
    }

    @Test
    public void listsTheSavedLandscapesDropsABrokenOneAndOpensOne() throws Exception {
        // Two readable archives, plus one whose JSON has no id, photo or mask.
        writeYla("Beach");
        writeYla("Park");
        File bad = writeYla("bad", "{\"type\":\"picture\",\"name\":\"bad\"}");
        LandscapeGallery gallery = open();
        GridView grid = gallery.findViewById(R.id.image_gridview);

        // The grid lists only the two good names; the bad file is deleted and named in a toast.
        assertEquals(set("Beach", "Park"), names(grid));
        assertFalse(bad.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bad.yla has bad format"));
        // Polls until Park's thumbnail appears under .thumbnails, because it is not yet there when
        // the gallery opens.
        LocationFixture.waitFor(() -> new File(PhotoIO.getDirPath(), ".thumbnails/Park.thumbnail").exists());

        // Clicking a cell ends the gallery with RESULT_OK and a result whose data URI carries the
        // archive's path.
        shadowOf(grid).performItemClick(position(grid, "Park"));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Uri picked = shadowOf(gallery).getResultIntent().getData();
        assertEquals("yowindow", picked.getScheme());
        assertEquals(PhotoIO.getLandscapeFile("Park").getPath(), picked.getPath());
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        File beach = writeYla("Beach");
        File park = writeYla("Park");
        File field = writeYla("Field");
        // A folder landscape is mixed in, so delete is checked on a directory as well as on
        // archives.
        File garden = writeFolder("Garden");
        LandscapeGallery gallery = open();
        final GridView grid = gallery.findViewById(R.id.image_gridview);

        // Sharing two items starts a chooser, for a result, around an ACTION_SEND_MULTIPLE intent.
        // Its streams are compared as a set with the two archives' file URIs, so their order does
        // not matter.
        act(grid, R.id.action_share, "Beach", "Park");
        ShadowActivity.IntentForResult share = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(beach), Uri.fromFile(park))),
                new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        // Delivering the chooser's result must leave no dialog showing.
        shadowOf(gallery).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Deleting three items, one of them a folder, must leave only Field. The grid updates
        // after some delay, so the test polls its names.
        act(grid, R.id.action_delete, "Beach", "Park", "Garden");
        LocationFixture.waitFor(() -> names(grid).equals(set("Field")));
        assertFalse(beach.exists());
        assertFalse(park.exists());
        assertFalse(garden.exists());
        assertTrue(field.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A landscape as the editor saves it: its JSON, a photo and a mask, in the gallery folder. */
    public static File writeYla(String name) throws Exception {
        // JSON with id, type, name, photo and mask, the form the gallery lists; the bad file above
        // lacks id, photo and mask.
        return writeYla(name, "{\"id\":\"" + name + "\",\"type\":\"picture\",\"name\":\"" + name
                + "\",\"photo\":\"photo.jpg\",\"mask\":\"mask.png\"}");
    }

    private static File writeYla(String name, String json) throws Exception {
        // Placed at the path PhotoIO gives for the name; mkdirs creates its folder first.
        File file = PhotoIO.getLandscapeFile(name);
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Bitmap mask = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // putNextEntry closes the entry that is still open, so no closeEntry is needed, and
        // try-with-resources finishes the zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            // compress writes straight into the zip stream; the 80 x 60 photo is green and the
            // mask is left transparent.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file;
    }

    /** A landscape kept as a folder of its JSON and photo instead of an archive. */
    private static File writeFolder(String name) throws Exception {
        // A directory named after the landscape, holding landscape.ywlj and photo.jpg but no mask.
        File dir = new File(PhotoIO.getDirPath(), name);
        dir.mkdirs();
        Files.write(new File(dir, "landscape.ywlj").toPath(), ("{\"id\":\"" + name + "\",\"type\":\"picture\",\"name\":\""
                + name + "\",\"photo\":\"photo.jpg\"}").getBytes(StandardCharsets.UTF_8));
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return dir;
    }

    private static LandscapeGallery open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeGallery.class);
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(LandscapeGallery.class, intent).setup().get();
    }

    /** Selects the cells (as a long press does, which starts the selection mode) and runs the mode's action. */
    private static void act(GridView grid, int actionId, String... names) {
        for (String name : names) {
            grid.setItemChecked(position(grid, name), true);
        }
        // The active ActionMode is read by reflection from the grid's mChoiceActionMode field, so
        // its menu action can run without a real menu.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
    }

    /**
     * Builds each cell's view through the adapter to read its label; the set merges duplicate
     * labels.
     */
    private static Set<String> names(GridView grid) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(text(grid, i));
        }
        return names;
    }

    /**
     * The first position whose label equals the name; an AssertionError if none does.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(text(grid, i))) return i;
        }
        throw new AssertionError(name + " not in the grid");
    }

    private static String text(GridView grid, int position) {
        // Asks the adapter for a view at the position with no view to reuse, then reads the
        // label's text.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.gallery_picture_text)).getText().toString();
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
