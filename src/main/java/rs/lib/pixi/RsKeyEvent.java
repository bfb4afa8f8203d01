package rs.lib.pixi;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key event on the stage; a listener that handles it sets consumed.
 */
public class RsKeyEvent extends Event {

    public boolean consumed = false;

    private final KeyEvent myKeyEvent;
    private final long myTimestamp;

    public RsKeyEvent(KeyEvent keyEvent, long timestamp) {
        super("key");
        myKeyEvent = keyEvent;
        myTimestamp = timestamp;
    }

    public KeyEvent getKeyEvent() {
        return myKeyEvent;
    }

    public long getTimestamp() {
        return myTimestamp;
    }
}
