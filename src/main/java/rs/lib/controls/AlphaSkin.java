/*
 * Sets the target's alpha from two flags: pressed scales it by PRESSED_ALPHA, and highlight
 * multiplies it by a cosine pulse that a Timer refreshes every FRAME_MS. reflect() rebuilds the
 * whole value from the flags each time, so the calls can come in any order.
 */
package rs.lib.controls;

import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.util.Timer;

/**
 * A skin that draws nothing itself and shows the state through the alpha of its target (the
 * control's content): dimmed while pressed, pulsing while highlighted to draw the eye.
 */
public class AlphaSkin extends DisplayObject implements IPressable {

    private static final float PRESSED_ALPHA = 0.5f;
    private static final float HIGHLIGHT_MIN_ALPHA = 0.3f;
    private static final long HIGHLIGHT_PERIOD_MS = 1000;
    private static final long FRAME_MS = 40;

    private final DisplayObject myTarget;
    private boolean myIsPressed = false;
    private boolean myIsHighlighted = false;
    private long myHighlightStartMs;
    private Timer myHighlightTimer;

    public AlphaSkin(DisplayObject target) {
        myTarget = target;
    }

    @Override
    public void setPressed(boolean value) {
        if (myIsPressed == value) return;
        myIsPressed = value;
        reflect();
    }

    public void startHighlight() {
        myIsHighlighted = true;
        // Restarting resets the phase, so the pulse always begins at full alpha.
        myHighlightStartMs = SystemClock.uptimeMillis();
        // The timer is made once and reused; stopHighlight only stops it.
        if (myHighlightTimer == null) {
            myHighlightTimer = new Timer(FRAME_MS);
            myHighlightTimer.onTick.add(onHighlightTick);
        }
        myHighlightTimer.start();
        reflect();
    }

    public void stopHighlight() {
        myIsHighlighted = false;
        if (myHighlightTimer != null) myHighlightTimer.stop();
        reflect();
    }

    @Override
    protected void doDispose() {
        // Detaches the listener and drops the timer; a later startHighlight would make a new one.
        if (myHighlightTimer != null) {
            myHighlightTimer.stop();
            myHighlightTimer.onTick.remove(onHighlightTick);
            myHighlightTimer = null;
        }
    }

    private void reflect() {
        float alpha = myIsPressed ? PRESSED_ALPHA : 1;
        if (myIsHighlighted) {
            long t = (SystemClock.uptimeMillis() - myHighlightStartMs) % HIGHLIGHT_PERIOD_MS;
            // At t 0 the wave is 1 and the factor 1; at t 500 the wave is 0 and the factor 0.3, so
            // pressed gives 0.5 * 0.3 = 0.15.
            double wave = 0.5 + 0.5 * Math.cos(2 * Math.PI * t / HIGHLIGHT_PERIOD_MS);
            alpha *= HIGHLIGHT_MIN_ALPHA + (1 - HIGHLIGHT_MIN_ALPHA) * (float) wave;
        }
        myTarget.setAlpha(alpha);
    }

    private EventListener onHighlightTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            reflect();
        }
    };
}
