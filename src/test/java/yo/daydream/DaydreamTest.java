package yo.daydream;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.SeekBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import yo.app.R;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screen saver: its settings screen saves sound, full screen and night mode; the system's dream then shows the
 * home location's landscape and weather with them, until the system ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
    private YoDreamService myDream;
    private ActivityController<DreamActivity> myDreamActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        HomeFixture.start();
    }

    @Test
    public void theSettingsAreSavedAndTheDreamShowsTheHomeLandscapeAndWeatherWithThem() throws Exception {
        String landscape = HomeFixture.makeHome();
        ActivityController<DreamSettingsActivity> settings = Robolectric.buildActivity(DreamSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        boolean fullScreen = OptionsDream.isFullscreen();
        fragment.findPreference("full_screen").performClick();
        fragment.findPreference("night_mode").performClick();
        ((SeekBar) settings.get().findViewById(R.id.seekBar)).setProgress(30);
        settings.pause();
        assertEquals(!fullScreen, OptionsDream.isFullscreen());
        assertTrue(OptionsDream.isNightMode());
        assertEquals(0.3f, OptionsDream.getSoundVolume(), 0.001f);

        IDreamService dream = startDream();
        String temperature = HomeFixture.temperature();
        DaydreamApp app = ReflectionHelpers.getField(myDream, "myApp");
        String scene = "";
        for (int i = 0; i < 30 && !scene.contains("\"" + temperature + "\""); i++) {
            StartRun.idle(1);
            scene = StartRun.sceneGraphs(myDream.getWindow().getDecorView());
        }
        assertTrue(scene, scene.contains("\"Dreamville\"") && scene.contains(landscape + ","));
        assertEquals(2, app.getRole());
        assertEquals(!fullScreen, myDream.isFullscreen());
        assertFalse(myDream.isScreenBright());
        assertEquals(0.3f, app.getSoundManager().getVolume(), 0.001f);

        // the system ends the dream: detached, its window gone with the DreamActivity
        dream.detach();
        StartRun.idle(0);
        myDreamActivity.pause().stop().destroy();
        StartRun.idle(0);
        assertNull(ReflectionHelpers.getField(myDream, "myApp"));
    }

    /**
     * The dream as the system starts it: bound, attached with a token, its window made by the platform's
     * DreamActivity (which the dream manager starts).
     */
    private IDreamService startDream() throws Exception {
        myDream = Robolectric.buildService(YoDreamService.class).create().get();
        ReflectionHelpers.setField(DreamService.class, myDream, "mDreamManager", new IDreamManager.Default() {
            @Override
            public void startDreamActivity(Intent intent) {
                myDreamActivity = Robolectric.buildActivity(DreamActivity.class, intent).setup();
            }
        });
        IDreamService dream = IDreamService.Stub.asInterface(myDream.onBind(new Intent(DreamService.SERVICE_INTERFACE)));
        dream.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        StartRun.idle(1);
        return dream;
    }
}
