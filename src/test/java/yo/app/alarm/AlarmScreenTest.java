/*
 * Opens MainActivity with the ring intent that AlarmRingTest's helpers produce. It runs against a
 * local HTTP server, started once for the class from stubs/yo/server/sample, whose URL is passed
 * in the yo.server.url system property. The screen and its prompt are built on the GL thread, so
 * the test repeats StartRun.idle until the prompt runs. It reads the prompt's views by queueing
 * work on the GL view and waiting on a latch, and it taps by dispatching touch events to that
 * view. The SoundPool shadow, registered through @Config, records playbacks by asset path so the
 * test can check which sounds played and how.
 */
package yo.app.alarm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.a_2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.controls.RsButton;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MobileFragment;
import yo.app.view.screen.AlarmPromptController;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.server.StandInServer;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen opened by a ringing alarm (its intent from the alarm service), over the stand-in server's sample data
 * with London the home: the alarm prompt shows, the village
 * morning sounds (its day loop at once, an animal call after CALL_STEPS seconds) and the phone vibrates; the prompt's
 * Snooze silences it, closes the screen and sets the alarm again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmScreenTest.ShadowAssetSoundPool.class)
public class AlarmScreenTest {
    /**
     * Shared by the class: started before its first test and stopped after its last.
     */
    private static StandInServer ourServer;

    @BeforeClass
    public static void startServer() throws Exception {
        ourServer = new StandInServer(new File("stubs/yo/server/sample"));
        // start returns the server's URL, which is set as a property before any activity is built
        // so that the app reads it when it starts.
        System.setProperty("yo.server.url", ourServer.start());
    }

    @AfterClass
    public static void stopServer() {
        ourServer.stop();
        // Clearing the property keeps it from reaching test classes that run later in the same
        // JVM.
        System.clearProperty("yo.server.url");
    }

    @Test
    public void promptsAndSoundsTheVillageMorningAndSnoozeClosesIt() throws Exception {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 2);
        // Seconds are left as they are, since this test never compares the trigger time.
        AlarmRingTest.addAlarm(time);
        Intent ring = AlarmRingTest.fire();
        long instanceId = ring.getLongExtra("_id", -1);
        LocationManager locations = Host.geti().getModel().getLocationManager();
        // The home id is set, selected and applied before the activity starts.
        locations.setHomeId("gn:2643743");
        locations.setSelectedId(Location.ID_HOME);
        locations.apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, ring).setup();
        MobileFragment fragment = (MobileFragment) controller.get().getFragmentManager().findFragmentById(R.id.dock);
        // At most 30 calls of StartRun.idle(1), ending early once the prompt runs; the assertion
        // that follows catches the case where it never does.
        for (int i = 0; i < 30 && !prompting(fragment); i++) StartRun.idle(1);
        assertTrue(prompting(fragment));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Ringing starts the vibrator before any button is tapped.
        assertTrue(shadowOf(vibrator).isVibrating());
        List<ShadowSoundPool.Playback> loop = ShadowAssetSoundPool.playbacks("sound/yolib/americana_day_loop.ogg");
        assertEquals(1, loop.size());
        // There is one playback of the day loop, with loop -1, SoundPool's value for repeating
        // until stopped.
        assertEquals(-1, loop.get(0).loop);
        StartRun.idle(8);
        // After eight more idle steps, exactly one horse neigh has played.
        assertEquals(1, ShadowAssetSoundPool.playbacks("sound/yolib/horse_neigh-01.ogg").size());

        tap(fragment, button(fragment, "Snooze"));
        // Snooze finishes the activity and stops the vibration.
        assertTrue(controller.get().isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The instance moves to SNOOZE_STATE and fires again later with the same id.
        assertEquals(AlarmStateManager.SNOOZE_STATE, a_2.a(resolver, instanceId).state);
        assertEquals(instanceId, AlarmRingTest.fire().getLongExtra("_id", -1));
    }

    /** The screen exists once the app has preloaded, its prompt once the screen has (on the GL thread). */
    private static boolean prompting(MobileFragment fragment) {
        // The conditions are checked in order, so the screen exists before prompt reads it; prompt
        // is called twice because it reads the current screen each time.
        return fragment.getApp().getView().screen != null && prompt(fragment) != null && prompt(fragment).isRunning();
    }

    private static AlarmPromptController prompt(MobileFragment fragment) {
        return fragment.getApp().getView().screen.getAlarmPromptController();
    }

    /** The prompt's button of this text, looked up on the GL thread. */
    private static RsButton button(MobileFragment fragment, final String text) throws InterruptedException {
        // A one-element array, because the anonymous Runnable can capture only final locals yet
        // must hand back its result.
        final RsButton[] found = new RsButton[1];
        final CountDownLatch done = new CountDownLatch(1);
        fragment.getApp().getView().glView.queueEvent(new Runnable() {
            public void run() {
                // The view tree is walked on the GL thread, the thread that builds it.
                found[0] = find(prompt(fragment).getView(), text);
                done.countDown();
            }
        });
        // Fails if the GL thread has not run the event within 10 seconds; found[0] stays null when
        // no button has the text.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return found[0];
    }

    private static RsButton find(DisplayObject node, String text) {
        // Buttons without a label are skipped, and the text must equal the label exactly.
        if (node instanceof RsButton && ((RsButton) node).getLabel() != null && text.equals(((RsButton) node).getLabel().getText())) {
            return (RsButton) node;
        }
        if (node instanceof DisplayObjectContainer) {
            // The search is depth first, in child order, and the first match wins.
            for (DisplayObject child : ((DisplayObjectContainer) node).children) {
                RsButton result = find(child, text);
                if (result != null) return result;
            }
        }
        return null;
    }

    private static void tap(MobileFragment fragment, RsButton button) {
        // The button's centre, in its own coordinates, is converted to global coordinates for the
        // touch events.
        Point p = DisplayUtil.localToGlobal(button, new Point(button.getWidth() / 2, button.getHeight() / 2));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event gets the current uptime as both its down time and its event time, with
            // meta state 0.
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
            fragment.getApp().getView().glView.dispatchTouchEvent(e);
            // Recycling returns the event to the platform's pool once the view has handled it.
            e.recycle();
            // Idling after each event lets the GL side handle the down before the up arrives; the
            // final idle lets the tap's effects run.
            StartRun.idle(0);
        }
        StartRun.idle(1);
    }

    /**
     * Robolectric's SoundPool loads no asset descriptors: this one loads each as its asset path under sound/yolib
     * (found by its place in the package), reports it loaded on the main looper, and keeps what each pool played.
     */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        /**
         * Holds every pool that loaded an asset, in load order, so that playbacks can be gathered
         * across pools; every access holds its lock.
         */
        private static final List<ShadowAssetSoundPool> ourPools = new ArrayList<ShadowAssetSoundPool>();

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) throws IOException {
            // The descriptor carries no name, so its path is found by matching it against the
            // package's assets.
            final String path = assetPath(afd);
            // Loading by path makes ShadowSoundPool file playbacks under that path.
            int id = load(path, priority);
            synchronized (ourPools) {
                // A pool is listed once, however many assets it loads.
                if (!ourPools.contains(this)) ourPools.add(this);
            }
            // The notice is posted to the main looper, so the load-complete callback comes only
            // after load has returned its id.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    notifyPathLoaded(path, true);
                }
            });
            return id;
        }

        public static List<Playback> playbacks(String path) {
            List<Playback> result = new ArrayList<Playback>();
            synchronized (ourPools) {
                for (ShadowAssetSoundPool pool : ourPools) {
                    // Merges every pool's playbacks of the path; the list is empty when nothing
                    // played it.
                    result.addAll(pool.getPathPlaybacks(path));
                }
            }
            return result;
        }

        private static String assetPath(AssetFileDescriptor afd) throws IOException {
            AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
            for (String name : assets.list("sound/yolib")) {
                // Each candidate is opened only to read its offset and length and is then closed;
                // the values are read after the close.
                AssetFileDescriptor other = assets.openFd("sound/yolib/" + name);
                other.close();
                // Two descriptors into the package match when both the start offset and the length
                // agree.
                if (other.getStartOffset() == afd.getStartOffset() && other.getLength() == afd.getLength()) {
                    return "sound/yolib/" + name;
                }
            }
            // No asset under sound/yolib matched.
            return null;
        }
    }
}
