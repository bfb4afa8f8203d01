/*
 * Starts the main screen through FreeEditionFixture.launch, then drives StartRun's tap and click
 * steps on the overflow menu. Each item is checked through the Intent that Robolectric records for
 * the activity. Share is checked down to its file: JPEG signature bytes and decoded bounds equal
 * to the stage. Native graphics mode gives real bitmap encoding and decoding. tearDown restores
 * the free, unpaid state for the next test.
 */
package yo.app.activity;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import rs.lib.pixi.Stage;
import yo.host.model.HostModel;
import yo.host.model.options.OptionsGeneral;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.radar.RadarActivity;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overflow menu of the main screen, tapped as a user taps it (the start's steps): share sends the screen as a
 * JPEG with the weather text; the other items open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
    /**
     * Set by each test through the fixture's launch, and read by menu().
     */
    private ActivityController<MainActivity> myController;

    @After
    public void tearDown() {
        // A test may change the unlock or the licence; reset() puts back unpaid and free so the
        // next test starts as the free edition.
        FreeEditionFixture.reset();
    }

    @Test
    public void shareSendsTheScreenAsAJpegWithTheWeatherText() throws Exception {
        // The shared JPEG is written to external storage, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        myController = FreeEditionFixture.launch(FreeEditionFixture.LONDON);
        // Share starts a chooser whose EXTRA_INTENT carries the actual SEND intent.
        Intent send = menu("Share").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the place name and a line break, and end with the store link.
        assertTrue(text, text.startsWith("London\n") && text.endsWith(", #YoWindow Weather " + HostModel.getShortStoreFreeUrl()));

        // the frame read back from the renderer, as big as the stage
        File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Only the first two bytes are read, to check the JPEG start-of-image marker.
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(jpeg)) {
            // read() must return 2; a shorter file is not a JPEG.
            assertEquals(2, in.read(head));
        }
        // Bytes are signed in Java: 0xFF reads as -1, and masking with 0xff turns it back to 255
        // before comparing.
        assertTrue((head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and returns null, but it fills
        // outWidth and outHeight.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        Stage stage = FreeEditionFixture.fragment(myController).getApp().getView().getStage();
        // A delta of 0 requires the image to be exactly the stage's size.
        assertEquals(stage.getWidth(), bounds.outWidth, 0);
        assertEquals(stage.getHeight(), bounds.outHeight, 0);
    }

    @Test
    public void theItemsOpenTheirScreens() throws Exception {
        // the device's wallpaper picker; a user who launched the app 30 times is asked to rate it
        ResolveInfo picker = new ResolveInfo();
        // The resolve info makes the live-wallpaper intent resolve to an activity in Robolectric's
        // package manager.
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "android";
        picker.activityInfo.name = "WallpaperPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), picker);
        OptionsGeneral.setLaunchCount(30);
        // the radar is there for places in the United States
        myController = FreeEditionFixture.launch(FreeEditionFixture.NEW_YORK);

        assertEquals(SettingsActivity.class.getName(), menu("Settings").getComponent().getClassName());
        Intent properties = menu("Location Properties");
        assertEquals(LocationPropertiesActivity.class.getName(), properties.getComponent().getClassName());
        // The "id" extra carries the location id exactly as given to launch, prefix included.
        assertEquals(FreeEditionFixture.NEW_YORK, properties.getStringExtra("id"));
        Intent radar = menu("Radar");
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The radar gets the location's latitude, about 40.71 here, within 0.01.
        assertEquals(40.71, radar.getDoubleExtra("extra_lat", 0), 0.01);
        Intent wallpaper = menu("Set As Wallpaper");
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, wallpaper.getAction());
        // The wallpaper intent names the app's own wallpaper component.
        assertEquals(new ComponentName("yo.app", "yo.wallpaper.Wallpaper"),
                wallpaper.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        Intent rate = menu("Rate YoWindow");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(HostModel.getProductRatePageUrl(), rate.getDataString());

        // a report names the edition (f: free), the place and the server
        Intent mail = menu("Report issue").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The pattern needs the edition letter, the place's id and name in that order, and a
        // loopback address with any port.
        assertTrue(subject, subject.matches("YoWindow Report 1\\.33\\.11f .* gn:5128581 New York .*127\\.0\\.0\\.1:\\d+.*"));
    }

    /** Opens the overflow menu (the header's button, top right), taps the item; the activity it started. */
    private Intent menu(String item) throws Exception {
        // The x is taken from the decor view's width, so the tap lands 10 px from the right edge
        // on any screen size.
        StartRun.step(myController, "tap:" + (myController.get().getWindow().getDecorView().getWidth() - 10) + ",20");
        StartRun.step(myController, "click:" + item);
        final MainActivity activity = myController.get();
        // The activity may be started only after the click is processed, so this polls until a
        // started intent is queued.
        FreeEditionFixture.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued; getNextStartedActivity below removes it, so the
                // next call sees only its own intent.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
