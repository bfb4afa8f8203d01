/*
 * Launches MainActivity at a chosen home after setting two of D's fields, waits for the splash
 * view to go, presses Back, and then watches the script that the video capture controller holds.
 * Each read of app state goes through onGl, which runs it on the GL thread and waits for its
 * value, because the script and the model live there.
 */
package yo.app.videoCapture;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import rs.lib.D;
import rs.lib.script.Script;
import yo.app.App;
import yo.app.R;
import yo.app.activity.FreeEditionFixture;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.landscape.americana.AmericanaLandscape;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Video capture, in a developer build with it on, at Oxford: Back starts the first script, Americana in spring, which
 * moves the time from 17:12 on until past 21:35 and finishes five seconds later.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {
    @Test
    public void theAmericanaScriptRunsToItsEnd() throws Exception {
        // Both fields are set before the activity is built.
        D.debug = true;
        D.VIDEO_CAPTURE = true;
        LocationManager locations = Host.geti().getModel().getLocationManager();
        locations.setHomeId("gn:2640729");
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The splash view's visibility turning GONE marks the end of loading.
        FreeEditionFixture.waitFor(() -> controller.get().findViewById(R.id.splash_view).getVisibility() == View.GONE);
        final App app = FreeEditionFixture.fragment(controller).getApp();

        // Back is what starts the script, so the controller is read only afterwards.
        controller.get().onBackPressed();
        final Script script = onGl(app, () -> {
            // myScript is private, so it is read by reflection from the controller that
            // requestVideoCaptureController returns.
            Field field = VideoCaptureController.class.getDeclaredField("myScript");
            field.setAccessible(true);
            return (Script) field.get(app.requestVideoCaptureController());
        });
        assertTrue(script instanceof AmericanaScript);
        // This is the moment model's local time right after the script starts.
        assertEquals("17:12", onGl(app, () -> localTime(app)));

        // the script runs by the clock: about 3 s of time moving, then 5 s
        long end = System.currentTimeMillis() + 60000;
        while (onGl(app, script::isRunning) && System.currentTimeMillis() < end) StartRun.idle(1);
        // The loop above gives up after 60 seconds of wall time, so a script that never stops
        // fails here rather than hanging the run.
        assertFalse(script.isRunning());
        // The script ended on its own, not by cancel.
        assertFalse(script.isCancelled());
        // The time stops at 21:36, one minute past 21:35.
        assertEquals("21:36", onGl(app, () -> localTime(app)));
        assertTrue(onGl(app, () -> app.getView().screen.yostage.getLandscape()) instanceof AmericanaLandscape);
        assertEquals(SeasonMap.SEASON_SPRING, onGl(app, () -> app.getModel().getMomentModel().day.getSeasonId()));
        assertEquals("Mansfield", onGl(app, () -> app.getModel().getLocation().getInfo().getName()));
    }

    @SuppressWarnings("deprecation")
    private static String localTime(App app) {
        Date time = app.getModel().getMomentModel().moment.createLocalTime();
        // Hours are unpadded and minutes have two digits: 17:12, or 9:05 for five past nine.
        return String.format("%d:%02d", time.getHours(), time.getMinutes());
    }

    /**
     * The value read on the GL thread, after the events queued before.
     */
    private static <T> T onGl(App app, Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        // FutureTask is a Runnable, so the GL event queue can run it and keep its value or its
        // exception.
        app.glThreadController.queueEvent(task);
        // Waits up to 10 seconds: a late read throws TimeoutException, and an exception from read
        // comes back wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
