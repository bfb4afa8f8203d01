/*
 * Runs the real GL surface view under Robolectric's native graphics and drives it from the test
 * thread. Scene changes and touches are queued onto the view's GL thread through onGlThread, and
 * StartRun.idle lets the app run so the surface is created and frames are drawn. The test builds a
 * quad, a text field and a button on the renderer's stage and takes a text trace of the tree. It
 * then taps once off the button and once on it, and checks that exactly one action fired and that
 * a frame with quads was drawn.
 */
package rs.lib.pixi;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.controls.RsButton;
import rs.lib.display.DisplayTrace;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import yo.lib.skyeraser.AppGLSurfaceView;
import yo.start.StartRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The scene graph's job: a stage with a sprite, text and a button on the GL view's renderer lays out, renders frames
 * and dispatches a tap to the button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageJobTest {
    /**
     * Blocks until the work has run on the GL thread. If the work throws, the latch never counts
     * down, so the test fails on the 10-second wait instead of hanging.
     */
    private static void onGlThread(AppGLSurfaceView view, final Runnable runnable) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                latch.countDown();
            }
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void stageRendersAndTapsReachTheButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RsSystemContext.initialize(activity);
        BitmapManager.instantiate(activity);
        final AppGLSurfaceView view = new AppGLSurfaceView(activity, null);
        activity.setContentView(view);
        // Letting the app run creates the surface; isSurfaceCreated confirms it before any work is
        // queued.
        StartRun.idle(1);
        assertTrue(view.isSurfaceCreated);

        final AtomicInteger actions = new AtomicInteger();
        // The one-element arrays and the atomic counter let the anonymous Runnables, which can
        // capture only final locals, pass values back to the test thread.
        final RsButton[] button = new RsButton[1];
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
                // The stage belongs to the renderer and is changed here only on the GL thread.
                Stage stage = view.renderer.stage;
                Quad quad = new Quad();
                quad.setSize(50, 50);
                quad.name = "box";
                stage.addChild(quad);
                TextField text = new TextField(new FontStyle(20));
                text.name = "title";
                text.setText("Hello");
                text.setY(60);
                stage.addChild(text);
                RsButton b = new RsButton();
                b.name = "ok";
                // init() comes before getLabel(), which the label text is set through.
                b.init();
                b.getLabel().setText("OK");
                b.setX(100);
                b.setY(100);
                // The button covers (100..180, 100..140), so the tap at (130, 120) lands on it and
                // the one at (5, 5) lands on the quad.
                b.setSize(80, 40);
                b.onAction.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        actions.incrementAndGet();
                    }
                });
                stage.addChild(b);
                button[0] = b;
            }
        });
        // Idling between the two queued blocks lets a frame be drawn with the new children before
        // they are traced.
        StartRun.idle(1);
        final String[] trace = new String[1];
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
                Stage stage = view.renderer.stage;
                // The trace lists nodes by name; the final assertion searches it for "box",
                // "title" and "ok".
                trace[0] = DisplayTrace.format(stage);
                long t = SystemClock.uptimeMillis();
                stage.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0), t);
                stage.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0), t + 50);
                // Checked on the GL thread right after the first tap, before the second one.
                assertEquals(0, actions.get());
                stage.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 130, 120, 0), t + 100);
                stage.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 130, 120, 0), t + 150);
            }
        });
        // Read after onGlThread returns, so both taps have been handled.
        assertEquals(1, actions.get());
        assertTrue(trace[0], trace[0].contains("box") && trace[0].contains("title") && trace[0].contains("ok"));
        // the last frame drew the quads of the tree
        assertTrue(view.renderer.getTotalQuadCount() > 0 && view.renderer.getWidth() > 0);
    }
}
