/*
 * Each test starts the main screen through open(), which first checks that the manifest sends the
 * VIEW intent to MainActivity alone, then makes London both the home and the shown location. The
 * results are read in two ways: landscape() gives the landscape path stored for London, and
 * scene() dumps the window's scene graphs. myController keeps the running screen, so that a later
 * intent (newIntent) or editor result reaches the same activity instead of a new launch.
 */
package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.DrawingViewTest;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.system.gallery.LandscapeGalleryTest;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files another app opens with the main screen (a VIEW intent that the manifest's filters give it): a landscape
 * file is copied to the saved landscapes and shown for the current location; a broken one gets the code's toast;
 * a photo goes to the editor, and the landscape that the editor returns is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenLandscapeFileTest {
    /**
     * Set by open(); the checks and the later intents in a test all use this one controller.
     */
    private ActivityController<MainActivity> myController;

    @Test
    public void aLandscapeFileIsShownAndABrokenOneGetsAnError() throws Exception {
        File meadow = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meadow.yla");
        // renameTo reports failure by returning false rather than by throwing, so the assert stops
        // the test before it opens a file that is not there.
        assertTrue(LandscapeGalleryTest.writeYla("Meadow").renameTo(meadow));
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(meadow)));
        // The test expects the copy in the saved landscapes under the file's base name, "meadow"
        // from "meadow.yla".
        final String copy = PhotoIO.getLandscapeFile("meadow").getPath();
        // Both conditions are needed: London can already point at the copy before the picture has
        // been laid out in the scene.
        FreeEditionFixture.waitFor(() -> copy.equals(landscape()) && scene().contains("picture, x=0, y=0, width=80.0, height=60.0"));
        assertTrue(scene().contains("PictureLandscape"));

        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.yla");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // The bytes are not a zip archive, so loading the file fails.
            out.write("not a zip".getBytes("UTF-8"));
        }
        // The intent goes to the activity that is already running, as a new intent would, with no
        // relaunch.
        myController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
        FreeEditionFixture.waitFor(() -> "Photo data loading FAILED!".equals(ShadowToast.getTextOfLatestToast()));
        // The failed load leaves London's landscape on the copy made earlier.
        assertEquals(copy, landscape());
    }

    @Test
    public void aPhotoGoesToTheEditorAndItsLandscapeIsShown() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "field.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            DrawingViewTest.skyOverField(false).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        ShadowActivity main = shadowOf(myController.get());
        // peek leaves the intent in the list, so the getNext call below still finds it.
        FreeEditionFixture.waitFor(() -> main.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult editor = main.getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.ACTION_OPEN_PHOTO_DATA, editor.intent.getAction());
        PhotoData data = editor.intent.getParcelableExtra(SkyEraserActivity.EXTRA_PHOTO_DATA);
        assertEquals(Uri.fromFile(photo), data.sourcePhotoUri);
        // The photo arrives in the extra at the width that DrawingViewTest drew.
        assertEquals(DrawingViewTest.W, data.photo.getWidth());

        // the editor saves and answers as SkyEraserActivityTest's "Skip" shows
        File saved = LandscapeGalleryTest.writeYla("Field");
        // The result is sent against the editor's own intent, with RESULT_OK and the saved file's
        // path as data, so the screen can match it to its request.
        main.receiveResult(editor.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(saved.getPath())));
        FreeEditionFixture.waitFor(() -> saved.getPath().equals(landscape()) && scene().contains("PictureLandscape"));
    }

    /** The manifest must give the intent to the main screen; then the main screen starts with London shown. */
    private void open(Intent intent) throws Exception {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one match means the intent reaches MainActivity directly, with no chooser.
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId(FreeEditionFixture.LONDON);
        locations.setSelectedId(Location.ID_HOME);
        // The home and selection changes are only committed here; selecting ID_HOME makes the
        // shown location follow the home.
        locations.apply();
        myController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Both checks are needed: the fragment's app and then its model can still be null right
        // after setup.
        FreeEditionFixture.waitFor(() -> FreeEditionFixture.fragment(myController).getApp() != null
                && FreeEditionFixture.fragment(myController).getApp().getModel() != null);
    }

    private String landscape() {
        // The landscape stored for London, which the shown scene should follow.
        return LocationInfoCollection.geti().get(FreeEditionFixture.LONDON).getLandscape();
    }

    private String scene() {
        return StartRun.sceneGraphs(myController.get().getWindow().getDecorView());
    }
}
