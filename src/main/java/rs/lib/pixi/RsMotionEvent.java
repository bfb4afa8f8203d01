package rs.lib.pixi;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch event travelling through the display tree. A listener that takes the event sets
 * consumed; one that lets objects below the current one receive it too sets transparent.
 */
public class RsMotionEvent extends Event {

    public boolean consumed = false;
    public boolean transparent = false;

    private final MotionEvent myMotionEvent;
    private final long myTimestamp;

    public RsMotionEvent(MotionEvent motionEvent, long timestamp) {
        super("motion");
        myMotionEvent = motionEvent;
        myTimestamp = timestamp;
    }

    public MotionEvent getMotionEvent() {
        return myMotionEvent;
    }

    public long getTimestamp() {
        return myTimestamp;
    }

    private int getAction() {
        return myMotionEvent.getActionMasked();
    }

    public boolean isDown() {
        return getAction() == MotionEvent.ACTION_DOWN;
    }

    public boolean isMove() {
        return getAction() == MotionEvent.ACTION_MOVE;
    }

    public boolean isUp() {
        return getAction() == MotionEvent.ACTION_UP;
    }

    /**
     * Stage (global) coordinates of the first pointer.
     */
    public float getX() {
        return myMotionEvent.getX();
    }

    public float getY() {
        return myMotionEvent.getY();
    }
}
