package rs.lib.ui;

import android.os.SystemClock;
import android.view.MotionEvent;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

/**
 * Carries a horizontal drag on after the finger lifts: it follows the drag's speed, and after
 * start() dispatches onStep with the distance of each frame while the speed dies away.
 */
public class InertiaScrollHelper {

    public static class InertiaEvent extends Event {
        public float dx;

        public InertiaEvent(float dx) {
            super("step");
            this.dx = dx;
        }
    }

    private static final long FRAME_MS = 16;
    /**
     * The part of the speed kept per frame.
     */
    private static final float FRICTION = 0.95f;
    /**
     * Slower than this (px/ms) is a stop.
     */
    private static final float MIN_SPEED = 0.02f;
    /**
     * A finger that rested this long before lifting throws nothing.
     */
    private static final long REST_MS = 100;

    public Signal onStep = new Signal();

    private float myLastX;
    private long myLastEventMs;
    private float mySpeed = 0;
    private long myLastTickMs;
    private Timer myTimer;

    public void touchBegin(MotionEvent e) {
        stop();
        myLastX = e.getX();
        myLastEventMs = e.getEventTime();
        mySpeed = 0;
    }

    public void touchDrag(MotionEvent e) {
        long dt = e.getEventTime() - myLastEventMs;
        float x = e.getX();
        if (dt > 0) {
            float speed = (x - myLastX) / dt;
            // smoothed, so one uneven move does not decide the throw
            mySpeed = 0.8f * speed + 0.2f * mySpeed;
        }
        myLastX = x;
        myLastEventMs = e.getEventTime();
    }

    public void start() {
        if (SystemClock.uptimeMillis() - myLastEventMs > REST_MS) mySpeed = 0;
        if (Math.abs(mySpeed) < MIN_SPEED) return;
        if (myTimer == null) {
            myTimer = new Timer(FRAME_MS);
            myTimer.onTick.add(onTick);
        }
        myLastTickMs = SystemClock.uptimeMillis();
        myTimer.start();
    }

    public void stop() {
        mySpeed = 0;
        if (myTimer != null) myTimer.stop();
    }

    public void dispose() {
        stop();
        if (myTimer != null) {
            myTimer.onTick.remove(onTick);
            myTimer = null;
        }
    }

    private void tick() {
        long now = SystemClock.uptimeMillis();
        long dt = now - myLastTickMs;
        myLastTickMs = now;
        float dx = mySpeed * dt;
        mySpeed *= (float) Math.pow(FRICTION, dt / (float) FRAME_MS);
        if (Math.abs(mySpeed) < MIN_SPEED) myTimer.stop();
        onStep.dispatch(new InertiaEvent(dx));
    }

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            tick();
        }
    };
}
