/*
 * Walks SkyEraserActivity through its screens under Robolectric with native graphics and checks
 * the .yla zip that each flow writes. Each test builds the activity with open, which sets the
 * shared controller and activity fields, then moves on by menu clicks and direct view clicks.
 * Loading, colour picking and saving run on worker threads, so waitFor pumps the main looper until
 * each result shows up. The saved zip is read back by unzip into a map from entry name to bytes,
 * from which the landscape JSON, photo.jpg and mask.png are decoded. Mask alpha at (100, 40),
 * where the sky is erased, and at (100, 120), which stays uncut, shows whether the sky was cut.
 */
package yo.lib.skyeraser.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.DrawingViewTest;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.stage.landscape.LandscapeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as the landscape organizer opens it: SkyEraserActivity with ACTION_OPEN_NEW_PHOTO and a photo file
 * made here (DrawingViewTest's sky over a field, as a JPEG), or ACTION_OPEN_LANDSCAPE with a saved .yla.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {
    /**
     * Kept so cutSkyIsKeptWhenTheScreenRotates can call recreate; each open call replaces both
     * fields.
     */
    private ActivityController<SkyEraserActivity> myController;
    private SkyEraserActivity myActivity;

    @Before
    public void setUp() {
        // Granted before any activity is built, because every flow here writes a landscape file
        // through PhotoIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void wizardCutsTheSkyAndSavesTheLandscape() throws Exception {
        cutSkyUpToTheHorizon("field.jpg");
        shadowOf(myActivity).clickMenuItem(R.id.forward);

        // Properties: no name gets the prompt on the name field and nothing is written.
        waitFor(() -> myActivity.findViewById(R.id.landscape_name) != null && hasLoadedPhoto());
        EditText name = (EditText) myActivity.findViewById(R.id.landscape_name);
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        // A fixed number of looper passes, not waitFor, because a refused save has no positive
        // event to wait on; the checks below then show nothing was written and the activity stays
        // open.
        idle();
        assertNotNull(name.getError());
        assertFalse(PhotoIO.getLandscapeFile("Test").exists());
        assertFalse(myActivity.isFinishing());

        name.setText("Test");
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        // The activity finishing is the sign that the save completed and the result was set.
        waitFor(myActivity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(myActivity).getResultCode());
        // The result's data is a plain path Uri, turned into a File so it compares equal to
        // PhotoIO's file for the same name.
        File yla = new File(shadowOf(myActivity).getResultIntent().getData().getPath());
        assertEquals(PhotoIO.getLandscapeFile("Test"), yla);
        Map<String, byte[]> entries = unzip(yla);
        LandscapeInfo info = LandscapeInfo.loadJson(yla.getPath(), new ByteArrayInputStream(entries.get("landscape.ywlj")));
        assertEquals("Test", info.getName());
        assertTrue(info.hasSky());
        // The saved level is one less than DrawingViewTest.HORIZON, so any change in how the
        // horizon is guessed from the cut mask shifts this by a row.
        assertEquals(DrawingViewTest.HORIZON - 1, info.getHorizonLevel());
        Bitmap photo = BitmapFactory.decodeByteArray(entries.get("photo.jpg"), 0, entries.get("photo.jpg").length);
        assertEquals(DrawingViewTest.W, photo.getWidth());
        Bitmap mask = maskOf(entries);
        assertEquals(255, Color.alpha(mask.getPixel(100, 40)));
        assertEquals(0, Color.alpha(mask.getPixel(100, 120)));
        // The expected text goes through RsLocale, so the key here must match the app's string key
        // character for character.
        assertEquals(RsLocale.get("Landscape saved successfuly"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipSavesThePhotoWithoutCutting() throws Exception {
        // No name is typed on this path; the landscape takes the file name without its extension,
        // so "beach.jpg" becomes "beach".
        open(newPhotoIntent(Uri.fromFile(photoFile("beach.jpg"))));
        waitFor(() -> myActivity.findViewById(R.id.editor_view) != null && hasLoadedPhoto());
        skip();

        File yla = PhotoIO.getLandscapeFile("beach");
        assertEquals(Uri.parse(yla.getPath()), shadowOf(myActivity).getResultIntent().getData());
        Map<String, byte[]> entries = unzip(yla);
        LandscapeInfo info = LandscapeInfo.loadJson(yla.getPath(), new ByteArrayInputStream(entries.get("landscape.ywlj")));
        assertEquals("beach", info.getName());
        // Uncut, the landscape has no sky, its horizon sits at half the photo height, and the mask
        // keeps full width with nothing erased.
        assertFalse(info.hasSky());
        assertEquals(DrawingViewTest.H / 2, info.getHorizonLevel());
        Bitmap mask = maskOf(entries);
        assertEquals(DrawingViewTest.W, mask.getWidth());
        assertEquals(0, Color.alpha(mask.getPixel(100, 40)));
    }

    @Test
    public void rotatedPhotoIsSavedTurnedAsItsMask() throws Exception {
        // a PNG source, whose photo is re-encoded as a JPEG; turned right, the W x H photo is H x W
        open(newPhotoIntent(Uri.fromFile(photoFile("tower.png"))));
        waitFor(() -> myActivity.findViewById(R.id.editor_view) != null && hasLoadedPhoto());
        myActivity.findViewById(R.id.rotate_right).performClick();
        // Rotation reloads the photo on a worker, so this waits until the width has become H,
        // which shows the turn has been applied.
        waitFor(() -> hasLoadedPhoto() && myActivity.getPhotoData().photo.getWidth() == DrawingViewTest.H);
        skip();

        Map<String, byte[]> entries = unzip(PhotoIO.getLandscapeFile("tower"));
        Bitmap photo = BitmapFactory.decodeByteArray(entries.get("photo.jpg"), 0, entries.get("photo.jpg").length);
        Bitmap mask = maskOf(entries);
        // Comparing "WxH" strings puts both sizes in the failure message at once.
        assertEquals(DrawingViewTest.H + "x" + DrawingViewTest.W, mask.getWidth() + "x" + mask.getHeight());
        assertEquals(mask.getWidth() + "x" + mask.getHeight(), photo.getWidth() + "x" + photo.getHeight());
        // turned right, the sky is on the right
        assertTrue(Color.blue(photo.getPixel(photo.getWidth() - 10, 100)) > Color.green(photo.getPixel(photo.getWidth() - 10, 100)));
        // The left edge now shows the field, so green is above blue there.
        assertTrue(Color.blue(photo.getPixel(10, 100)) < Color.green(photo.getPixel(10, 100)));
    }

    @Test
    public void savedLandscapeReopensAndIsOverwritten() throws Exception {
        // Builds and saves a landscape directly through SaveLandscapeTask without any UI; its name
        // "Park" sets the file name used below.
        LandscapeInfo saved = new LandscapeInfo();
        saved.setId("park-id");
        saved.setType("picture");
        saved.setName("Park");
        PhotoData data = new PhotoData();
        data.landscapeInfo = saved;
        // A sample size of 1 keeps the photo at full resolution.
        data.sampleSize = 1;
        data.photoBlob = Files.readAllBytes(photoFile("park.jpg").toPath());
        // A one-element array, because the lambda cannot assign a local variable.
        final boolean[] done = {false};
        new SaveLandscapeTask(RuntimeEnvironment.getApplication(), data, () -> done[0] = true).execute();
        waitFor(() -> done[0]);
        File yla = PhotoIO.getLandscapeFile("Park");
        // The first save has no cut, which makes the later alpha of 255 proof that the edit was
        // written.
        assertEquals(0, Color.alpha(maskOf(unzip(yla)).getPixel(100, 40)));

        // As the landscape organizer's "Edit" opens it: straight into the eraser, then "Done".
        open(SkyEraserActivity.getOpenLandscapeIntent(RuntimeEnvironment.getApplication(), "yowindow://" + yla.getPath()));
        // An opened landscape goes straight to the eraser, so the wand can run at once, and Done
        // is R.id.accept rather than forward.
        eraseSkyWithMagicWand();
        shadowOf(myActivity).clickMenuItem(R.id.accept);
        waitFor(myActivity::isFinishing);

        assertEquals(Uri.parse(yla.getPath()), shadowOf(myActivity).getResultIntent().getData());
        // Overwriting must leave no .tmp file beside the landscape.
        assertFalse(new File(yla.getPath() + ".tmp").exists());
        Bitmap mask = maskOf(unzip(yla));
        assertEquals(255, Color.alpha(mask.getPixel(100, 40)));
        assertEquals(0, Color.alpha(mask.getPixel(100, 120)));
    }

    @Test
    public void cutSkyIsKeptWhenTheScreenRotates() throws Exception {
        cutSkyUpToTheHorizon("hill.jpg");
        // recreate returns a new instance; the field must be reassigned, otherwise later lookups
        // hit the destroyed activity.
        myActivity = myController.recreate().get();
        waitFor(() -> myActivity.findViewById(R.id.horizon_image_view) != null && hasLoadedPhoto());
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        waitFor(() -> myActivity.findViewById(R.id.landscape_name) != null && hasLoadedPhoto());
        ((EditText) myActivity.findViewById(R.id.landscape_name)).setText("Hill");
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        waitFor(myActivity::isFinishing);
        Bitmap mask = maskOf(unzip(PhotoIO.getLandscapeFile("Hill")));
        assertEquals(255, Color.alpha(mask.getPixel(100, 40)));
    }

    @Test
    public void photoDataOpensWithoutParams() throws Exception {
        // as the main screen hands a picked photo on, with no finished tutorials to pass
        PhotoData data = new PhotoData(new LandscapeInfo(), Uri.fromFile(photoFile("lake.jpg")));
        // A plain throwaway Activity serves as the context; null stands for no finished tutorials.
        open(SkyEraserActivity.getOpenPhotoDataIntent(Robolectric.buildActivity(Activity.class).get(), data, null));
        // Reaching a loaded photo is the whole check: opening with null params must not fail.
        waitFor(() -> myActivity.findViewById(R.id.editor_view) != null && hasLoadedPhoto());
    }

    @Test
    public void unreadablePhotoGetsAnError() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // These bytes are no image format, so decoding fails.
            out.write("not a picture".getBytes("UTF-8"));
        }
        open(newPhotoIntent(Uri.fromFile(broken)));
        // Matched against a literal, unlike the saved-toast check, which goes through RsLocale.
        waitFor(() -> "Can't open photo!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(hasLoadedPhoto());
    }

    /**
     * A new photo through crop (Next), the confirmation (Next) and the magic wand, up to the horizon screen, whose
     * level is guessed from the mask's lowest red row.
     */
    private void cutSkyUpToTheHorizon(String photo) throws Exception {
        open(newPhotoIntent(Uri.fromFile(photoFile(photo))));
        waitFor(() -> myActivity.findViewById(R.id.editor_view) != null && hasLoadedPhoto());
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        // The confirmation screen's Next button is a view, not a menu item.
        waitFor(() -> myActivity.findViewById(R.id.next) != null);
        myActivity.findViewById(R.id.next).performClick();
        eraseSkyWithMagicWand();
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        // The horizon level is computed after the screen appears, so the wait covers both.
        waitFor(() -> myActivity.findViewById(R.id.horizon_image_view) != null
                && myActivity.getPhotoData().landscapeInfo.isHorizonLevelSet());
    }

    /** From the crop screen: Next, then "Skip" on the confirmation screen, which saves the photo uncut. */
    private void skip() throws Exception {
        shadowOf(myActivity).clickMenuItem(R.id.forward);
        waitFor(() -> myActivity.findViewById(R.id.link) != null);
        TextView link = (TextView) myActivity.findViewById(R.id.link);
        // Assumes the Skip link is the first clickable span; with no span, spans[0] throws.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), ClickableSpan.class);
        // The span's onClick is called directly instead of tapping the text.
        spans[0].onClick(link);
        waitFor(myActivity::isFinishing);
    }

    /** As SkyEraserActivity.openNewPhoto makes it. */
    private static Intent newPhotoIntent(Uri photo) {
        return new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)
                .setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO).setData(photo);
    }

    private void open(Intent intent) {
        myController = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        myActivity = myController.get();
    }

    private boolean hasLoadedPhoto() {
        // Both the photo data and its bitmap are checked, as either can be null while loading.
        return myActivity.getPhotoData() != null && myActivity.getPhotoData().photo != null;
    }

    static File photoFile(String name) throws IOException {
        // Every name gets the same bitmap; only a ".png" ending picks PNG, and any other name gets
        // JPEG, both at quality 100.
        Bitmap photo = DrawingViewTest.skyOverField(false);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Written to the cache dir; in the skip tests the file name also becomes the landscape
        // name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        return file;
    }

    /** Magic wand in the eraser: tap the sky, then "Erase" over the whole photo. */
    private void eraseSkyWithMagicWand() throws Exception {
        waitFor(() -> myActivity.findViewById(R.id.drawing) != null
                && ((DrawingView) myActivity.findViewById(R.id.drawing)).hasPhoto());
        DrawingView drawing = (DrawingView) myActivity.findViewById(R.id.drawing);
        touch(drawing, MotionEvent.ACTION_DOWN, 100, 40);
        touch(drawing, MotionEvent.ACTION_UP, 100, 40);
        // The tap at (100, 40) picks the sky colour on a worker thread, so this waits for the pick
        // before switching tools.
        waitFor(drawing::isPixelSelected);
        myActivity.findViewById(R.id.penButton).performClick();
        touch(drawing, MotionEvent.ACTION_DOWN, 0, 0);
        // A zigzag sweep: right along y, then back left at y + 5, with y stepping by 10 from 0 to
        // H, so strokes 5 px apart cover the whole photo.
        for (int y = 0; y <= DrawingViewTest.H; y += 10) {
            touch(drawing, MotionEvent.ACTION_MOVE, DrawingViewTest.W, y);
            touch(drawing, MotionEvent.ACTION_MOVE, 0, y + 5);
        }
        touch(drawing, MotionEvent.ACTION_UP, DrawingViewTest.W, DrawingViewTest.H);
    }

    /** The eraser fits the photo to the display around the display's centre; x and y are photo pixels. */
    private void touch(DrawingView view, int action, float x, float y) {
        Display display = myActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // Fits the photo inside the display; for example, a 1000 x 2000 display and a 500 x 400
        // photo give scale min(2, 5) = 2, and photo x 100 maps to 500 + 2 * (100 - 250) = 200.
        float scale = Math.min(width / (float) DrawingViewTest.W, height / (float) DrawingViewTest.H);
        float viewX = width / 2f + scale * (x - DrawingViewTest.W / 2f);
        float viewY = height / 2f + scale * (y - DrawingViewTest.H / 2f);
        // Each event gets the same down and event time; its action alone tells the view whether it
        // starts, moves or ends a stroke.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, viewX, viewY, 0));
    }

    private static Map<String, byte[]> unzip(File file) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // readAll reads only the current entry, up to its end; a duplicate entry name
                // would overwrite the earlier one.
                entries.put(entry.getName(), readAll(zip));
            }
        }
        return entries;
    }

    private static Bitmap maskOf(Map<String, byte[]> entries) {
        return BitmapFactory.decodeByteArray(entries.get("mask.png"), 0, entries.get("mask.png").length);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void idle() throws InterruptedException {
        // Five passes with short sleeps let results posted from worker threads between passes
        // reach the main looper.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Photo loading, colour kills, loaders and saving run on worker threads and report through the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline; the looper is idled before each check so posted results are
        // delivered first.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The time check comes after the condition, so a condition met on the last pass still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
