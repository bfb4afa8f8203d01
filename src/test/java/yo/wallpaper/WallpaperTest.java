package yo.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import yo.daydream.HomeFixture;
import yo.host.Host;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.lib.stage.landscape.SkyLandscape;
import yo.start.StartRun;
import yo.wallpaper.model.options.OptionsWallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live wallpaper, its engine on a surface the display's size as the home screen gives it: the home location's
 * landscape; then the wallpaper settings pick another landscape (the sky), the dark glass and the weather, and the
 * engine shows them. The settings name the landscape, the default one and the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private WallpaperService.Engine myEngine;

    @BeforeClass
    public static void startServer() throws Exception {
        HomeFixture.start();
    }

    @Test
    public void theEngineDrawsTheHomeLandscapeAndFollowsTheSettings() throws Exception {
        String home = HomeFixture.makeHome();
        myEngine = Robolectric.buildService(Wallpaper.class).create().get().onCreateEngine();
        GLSurfaceView view = StartRun.showEngine(myEngine);
        String scene = waitForScene(view, home + ",");
        assertTrue(scene, scene.contains("[INVISIBLE]glass"));
        assertFalse(scene, scene.contains("inspector"));

        ActivityController<WallpaperSettingsActivity> settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("landscape").performClick();
        Intent organizer = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        shadowOf(settings.get()).receiveResult(organizer, android.app.Activity.RESULT_OK, new Intent().putExtra("selectedId", SkyLandscape.ID));
        fragment.findPreference("darkGlass").performClick();
        fragment.findPreference("show_weather").performClick();
        settings.pause();

        // the sky landscape names itself in the scene graph
        scene = waitForScene(view, "SkyLandscape,");
        scene = waitForScene(view, "\"" + HomeFixture.temperature());
        assertFalse(scene, scene.contains(home + ","));
        assertFalse(scene, scene.contains("[INVISIBLE]glass") || scene.contains("[INVISIBLE]inspector"));

        // the home screen lets the wallpaper go: its surface, then the engine
        for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) myEngine.getSurfaceHolder()).getCallbacks()) {
            callback.surfaceDestroyed(myEngine.getSurfaceHolder());
        }
        myEngine.onSurfaceDestroyed(myEngine.getSurfaceHolder());
        myEngine.onDestroy();
        StartRun.idle(0);
    }

    /**
     * The home (the program's fallback, Oxford) shows its own landscape, the village, which the organizer's Default
     * row names too; the settings name the landscape picked as they come back from it.
     */
    @Test
    public void theLandscapeSummaryNamesTheDefaultThenThePick() throws Exception {
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(WallpaperSettingsActivity.class).setup());
        assertEquals("Village (Default)", landscapeSummary(screens.get(0)));
        step(screens, "click:Landscape");
        String organizer = StartRun.viewTree(screens.get(1).get().getWindow().getDecorView());
        assertTrue(organizer, organizer.contains("\"Default (Village)\""));
        step(screens, "click:Airport (Demo)");
        assertEquals("Airport", landscapeSummary(screens.get(0)));
    }

    /** A detected home whose place has no info yet: the settings show the stored options and leave them as they are. */
    @Test
    public void theSettingsKeepTheOptionsOfAHomeWithoutInfo() throws Exception {
        Host.geti().getModel().getLocationManager().readJson(new JSONObject("{\"location\": [], \"geoLocationEnabled\": true,"
            + " \"geoLocation\": {\"latitude\": \"40.71\", \"longitude\": \"-74.01\", \"locationId\": \"gn:9999999\"}}"));
        OptionsWallpaper.setDarkGlass(true);
        ActivityController<WallpaperSettingsActivity> settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        settings.pause();
        assertTrue(OptionsWallpaper.isDarkGlass());
    }

    private static void step(List<ActivityController<? extends Activity>> screens, String step) throws Exception {
        StartRun.step(screens.get(screens.size() - 1), step);
        StartRun.follow(screens);
    }

    private static CharSequence landscapeSummary(ActivityController<? extends Activity> settings) {
        return ((PreferenceFragmentCompat) ((WallpaperSettingsActivity) settings.get()).getSupportFragmentManager()
            .findFragmentById(android.R.id.content)).findPreference("landscape").getSummary();
    }

    private static String waitForScene(GLSurfaceView view, String text) {
        String scene = "";
        for (int i = 0; i < 30 && !scene.contains(text); i++) {
            StartRun.idle(1);
            scene = StartRun.sceneGraphs(view);
        }
        assertTrue(text + " not in\n" + scene, scene.contains(text));
        return scene;
    }

}
