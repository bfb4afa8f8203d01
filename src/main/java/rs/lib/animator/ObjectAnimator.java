/*
 * Finds the setter and getter once by reflection, as "set" or "get" plus the capitalised property
 * name. start builds the frames and sets the first one at once, then drives a 16 ms Timer that is
 * created once and reused by later starts. Each tick eases the elapsed uptime fraction and
 * interpolates between frames, ending at fraction 1 with notifyEnd; cancel stops the timer and
 * sends cancel, then end.
 */
package rs.lib.animator;

import android.os.SystemClock;

import java.lang.reflect.Method;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Animates a float property of an object (e.g. "x" of a display object, through setX and getX)
 * over the duration, easing in and out, on the thread that starts it. With a single value the
 * property goes from where it is at start() to that value; with more, through them in turn.
 */
public class ObjectAnimator extends Animator {

    private static final long DEFAULT_DURATION = 300;
    private static final long FRAME_MS = 16;

    private final Object myTarget;
    private final Method mySetter;
    private final Method myGetter;
    private float[] myValues = new float[0];
    private float[] myFrames;
    private long myDuration = DEFAULT_DURATION;
    private long myStartMs;
    private boolean myIsRunning = false;
    private Timer myTimer;

    private ObjectAnimator(Object target, String propertyName) {
        myTarget = target;
        // "x" becomes "X", giving setX(float) and getX(); an empty name throws
        // StringIndexOutOfBoundsException.
        String name = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
        try {
            // getMethod finds only public methods, inherited ones included; the setter must take a
            // primitive float.
            mySetter = target.getClass().getMethod("set" + name, float.class);
            myGetter = target.getClass().getMethod("get" + name);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no float property \"" + propertyName + "\" in " + target.getClass().getName(), e);
        }
    }

    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        ObjectAnimator animator = new ObjectAnimator(target, propertyName);
        animator.setFloatValues(values);
        return animator;
    }

    public void setFloatValues(float... values) {
        // Cloned, so later changes to the caller's array don't reach the animation.
        myValues = values.clone();
    }

    public ObjectAnimator setDuration(long ms) {
        myDuration = ms;
        return this;
    }

    @Override
    public void start() {
        // Restarting a running animation first sends cancel and end, then the new start.
        if (myIsRunning) cancel();
        // With no values, start returns without notifying anyone or running.
        if (myValues.length == 0) return;
        if (myValues.length == 1) {
            // The start value is read on each start, so a later start moves from wherever the
            // property then is.
            myFrames = new float[] { getValue(), myValues[0] };
        }
        else {
            myFrames = myValues.clone();
        }
        myIsRunning = true;
        myStartMs = SystemClock.uptimeMillis();
        if (myTimer == null) {
            myTimer = new Timer(FRAME_MS);
            myTimer.onTick.add(onTick);
        }
        notifyStart();
        setValue(myFrames[0]);
        myTimer.start();
    }

    @Override
    public void cancel() {
        if (!myIsRunning) return;
        myIsRunning = false;
        myTimer.stop();
        notifyCancel();
        notifyEnd();
    }

    @Override
    public boolean isRunning() {
        return myIsRunning;
    }

    private void tick() {
        // With a duration of 0 or less, the first tick ends the animation. Example: duration 300
        // ms and 150 ms elapsed give fraction 0.5, and the eased value is cos(1.5π)/2 + 0.5 = 0.5.
        float fraction = myDuration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - myStartMs) / (float) myDuration);
        // accelerate, then decelerate
        float eased = (float) (Math.cos((fraction + 1) * Math.PI) / 2 + 0.5);
        int segments = myFrames.length - 1;
        float position = eased * segments;
        // The clamp keeps i + 1 in range at the end. With frames {0, 10, 30}: eased 0.75 gives
        // position 1.5, i = 1, t = 0.5, value 20; eased 1 gives position 2, i = 1, t = 1, value
        // 30.
        int i = Math.min(segments - 1, (int) position);
        float t = position - i;
        setValue(myFrames[i] + (myFrames[i + 1] - myFrames[i]) * t);
        if (fraction < 1) return;
        myIsRunning = false;
        myTimer.stop();
        notifyEnd();
    }

    private float getValue() {
        try {
            // The getter may return any Number type; reflection failures are rethrown unchecked.
            return ((Number) myGetter.invoke(myTarget)).floatValue();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void setValue(float value) {
        try {
            mySetter.invoke(myTarget, value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Guards against a timer tick that arrives after cancel or the end.
            if (myIsRunning) tick();
        }
    };
}
