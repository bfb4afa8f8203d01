/*
 * Runs the real main activity under Robolectric with the debug flags set as static fields before
 * it is built. The test walks the overflow menu and the debug dialog through the shared click
 * helper, then presses Back twice. After each Back it polls with FreeEditionFixture.waitFor until
 * the next locale's PNG exists under the external storage path. The last file is decoded and its
 * size compared with the stage's.
 */
package yo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import rs.lib.D;
import rs.lib.pixi.Stage;
import yo.app.activity.FreeEditionFixture;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.YoLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store shots, in a developer build with screen shooting on: the overflow menu's "Store shots" sets up a shot (the
 * Airport one), then each Back writes it for the next locale, English then Russian, as PNG files of the stage.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotControllerTest {
    @Test
    public void eachBackWritesTheShotForTheNextLocale() throws Exception {
        // Both flags are static, so they are set before the activity is built and hold from the
        // screen's start.
        D.debug = true;
        D.SCREEN_SHOOTING = true;
        // The shots are written to external storage, which needs this permission granted in the
        // Robolectric application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId("gn:2640729");
        locations.setSelectedId(Location.ID_HOME);
        // apply() commits the home and the selection before the activity reads them.
        locations.apply();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The menu is used only after the splash view is gone, that is, once the start has
        // finished.
        FreeEditionFixture.waitFor(() -> controller.get().findViewById(R.id.splash_view).getVisibility() == View.GONE);

        FreeEditionFixture.fragment(controller).getOverflowMenuController().open();
        // The overflow menu is a popup window, so its list is found in the latest popup's content
        // view.
        click((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.overflow_menu_list), "Store shots");
        // Choosing "Store shots" opens a dialog whose debug list names the shots.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        click((ListView) menu.findViewById(R.id.debug_list), "Airport, Summer, night");
        menu.dismiss();

        File dir = new File(Environment.getExternalStorageDirectory(), YoLibrary.yowindowExternalStoragePath + "/store_shots");
        final File english = new File(dir, "en/p3.png");
        final File russian = new File(dir, "ru/p3.png");
        controller.get().onBackPressed();
        FreeEditionFixture.waitFor(english::exists);
        // Only English exists after the first Back, which shows that each Back writes exactly one
        // locale.
        assertFalse(russian.exists());
        controller.get().onBackPressed();
        FreeEditionFixture.waitFor(russian::exists);

        // decodeFile returns null for a file it cannot read, which would fail the size checks
        // below.
        Bitmap shot = BitmapFactory.decodeFile(russian.getPath());
        Stage stage = FreeEditionFixture.fragment(controller).getApp().getView().getStage();
        assertEquals(stage.getWidth(), shot.getWidth());
        assertEquals(stage.getHeight(), shot.getHeight());
    }

    /**
     * Builds each row with getView(i, null, list), so no layout pass is needed. It matches the
     * row's title TextView or, for a row without one, the item's string form. It clicks the first
     * match and fails with the title if no row matches.
     */
    private static void click(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            String shown = text != null ? text.getText().toString() : String.valueOf(list.getAdapter().getItem(i));
            if (shown.equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }
}
