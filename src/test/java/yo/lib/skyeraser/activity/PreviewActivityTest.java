package yo.lib.skyeraser.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.lib.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.DrawingViewTest;
import yo.lib.skyeraser.core.PhotoIO;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview as a tap on the editor's preview button starts it, for a saved landscape whose sky is cut: the cut photo over
 * the sky's stage; a drag across it moves the hour, the sun and the light that tints the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    @Test
    public void showsTheCutPhotoOverTheSkyAndADragMovesTheHour() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the preview's place, known as it is when it is among the user's locations
        LocationInfo place = new LocationInfo(null);
        assertTrue(place.readJson(new JSONObject("{\"server\": {\"id\": \"gn:498817\", \"name\": \"Place\","
                + " \"latitude\": \"59.94\", \"longitude\": \"30.31\", \"e_time_zone\": \"3:00\","
                + " \"season_map\": \"01.01:winter/04.01:spring/06.01:summer/09.01:autumn/11.01:naked/12.01:winter\"}}")));
        LocationInfoCollection.geti().put(place);
        ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class,
                SkyEraserActivity.getOpenLandscapeIntent(RuntimeEnvironment.getApplication(), "yowindow://" + writeCutLandscape().getPath())).setup();
        SkyEraserActivity editor = controller.get();
        waitFor(() -> editor.findViewById(R.id.drawing) != null && ((DrawingView) editor.findViewById(R.id.drawing)).hasPhoto());
        // the button by its word, tapped as a user taps it: it opens nothing until a part of the sky is picked
        tap(controller, previewButton(editor));
        assertNull(shadowOf(editor).getNextStartedActivity());
        tap(controller, editor.findViewById(R.id.drawing));
        waitFor(() -> previewButton(editor).isEnabled());
        tap(controller, previewButton(editor));
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        waitFor(() -> preview.findViewById(R.id.preview_view) != null && scene(preview).contains("SkyLandscape"));
        ImageView photo = preview.findViewById(R.id.preview_view);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(0, Color.alpha(shown.getPixel(100, 40)));
        assertEquals(255, Color.alpha(shown.getPixel(100, 120)));

        // a drag across the photo's width is 12 hours, the hour counted from 0 (ChangeTimeController); 1 AM is night there
        View container = preview.findViewById(R.id.container);
        drag(container, 10, 10 + DrawingViewTest.W);
        StartRun.idle(1);
        assertEquals(12, preview.getHour(), 0.1);
        String noon = scene(preview);
        int noonLight = light(photo);
        drag(container, 10 + DrawingViewTest.W, 10 + DrawingViewTest.W / 12f);
        StartRun.idle(1);
        assertEquals(1, preview.getHour(), 0.1);
        String midnight = scene(preview);
        assertFalse(noon, noon.contains("[INVISIBLE]sun"));
        assertTrue(midnight, midnight.contains("[INVISIBLE]sun"));
        assertTrue(Color.luminance(light(photo) | 0xff000000) < Color.luminance(noonLight | 0xff000000));
    }

    /** The editor's bottom bar is made anew for each of its scenes. */
    private static View previewButton(SkyEraserActivity editor) {
        ArrayList<View> found = new ArrayList<>();
        editor.getWindow().getDecorView().findViewsWithText(found, "Preview", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The start's tap at the view's centre (the photo's centre is sky). */
    private static void tap(ActivityController<SkyEraserActivity> controller, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        StartRun.step(controller, "tap:" + (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2));
    }

    /** The sky's ambient light that tints the photo. */
    private static int light(ImageView photo) {
        return ((LightingColorFilter) photo.getColorFilter()).getColorMultiply();
    }

    /** A landscape as the editor saves it, its mask red (cut) over the sky of DrawingViewTest's photo. */
    private static File writeCutLandscape() throws Exception {
        File file = PhotoIO.getLandscapeFile("Cut");
        file.getParentFile().mkdirs();
        Bitmap mask = Bitmap.createBitmap(DrawingViewTest.W, DrawingViewTest.H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < DrawingViewTest.HORIZON; y++) {
            for (int x = 0; x < DrawingViewTest.W; x++) mask.setPixel(x, y, Color.RED);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(("{\"id\":\"Cut\",\"type\":\"picture\",\"name\":\"Cut\",\"photo\":\"photo.jpg\",\"mask\":\"mask.png\",\"horizonLevel\":"
                    + DrawingViewTest.HORIZON + "}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            DrawingViewTest.skyOverField(false).compress(Bitmap.CompressFormat.JPEG, 100, zip);
            zip.putNextEntry(new ZipEntry("mask.png"));
            mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file;
    }

    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static String scene(PreviewActivity preview) {
        return StartRun.sceneGraphs(preview.getWindow().getDecorView());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // the editor's colour pick and the preview's loading run on worker threads: a minute of clock time on a loaded machine
        for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            StartRun.idle(1);
        }
        assertTrue("timed out", condition.call());
    }
}
