/*
 * Follows one touch through the onMotion listener. A down records its point and arms the tap, and
 * a move beyond DeviceProfile.dragThreshold from that point disarms it. An up while still armed
 * maps its point from the stage into the target's coordinates and calls the handler only if
 * hitTest passes there. remove puts back the target's interactive flag and drops the target and
 * handler.
 */
package rs.lib.display;

import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;

/**
 * Reports taps on one display object: a touch that goes down on it and comes up again on it
 * without having moved further than the touch slop. The object is made interactive while the
 * listener is attached.
 */
public class TapListener {

    public interface Handler {
        void handle(RsMotionEvent e);
    }

    private DisplayObject myTarget;
    private Handler myHandler;
    /**
     * The target's own interactive flag, restored by remove.
     */
    private boolean myWasInteractive;
    private boolean myIsPressed = false;
    private float myDownX;
    private float myDownY;
    private final Point myTempPoint = new Point();

    public void add(DisplayObject target, Handler handler) {
        // Attaching to a new target detaches the old one first, restoring its flag.
        if (myTarget != null) remove();
        myTarget = target;
        myHandler = handler;
        myWasInteractive = target.isInteractive();
        target.setInteractive(true);
        target.onMotion.add(onMotion);
    }

    public void remove() {
        if (myTarget == null) return;
        myTarget.onMotion.remove(onMotion);
        myTarget.setInteractive(myWasInteractive);
        myTarget = null;
        myHandler = null;
        myIsPressed = false;
    }

    private EventListener onMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            if (e.isDown()) {
                myIsPressed = true;
                myDownX = e.getX();
                myDownY = e.getY();
            }
            else if (e.isMove()) {
                if (!myIsPressed) return;
                float dx = e.getX() - myDownX;
                float dy = e.getY() - myDownY;
                // The distance is measured from the down point, not from the last move, so slow
                // drift counts too.
                if (Math.sqrt(dx * dx + dy * dy) > DeviceProfile.dragThreshold) {
                    myIsPressed = false;
                }
            }
            else if (e.isUp()) {
                if (!myIsPressed) return;
                myIsPressed = false;
                myTempPoint.x = e.getX();
                myTempPoint.y = e.getY();
                // The up may land outside the target; mapping it into local coordinates lets
                // hitTest decide.
                DisplayUtil.globalToLocal(myTarget, myTempPoint, myTempPoint);
                if (myTarget.hitTest(myTempPoint.x, myTempPoint.y)) {
                    myHandler.handle(e);
                }
            }
        }
    };
}
