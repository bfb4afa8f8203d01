package rs.lib.pixi;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.display.DisplayUtil;

/**
 * Carries the stage's touches into the display tree. A touch-down goes to the topmost visible,
 * interactive object under the finger and then up through its interactive ancestors to the
 * stage; when a listener marks the event transparent, the next object below the finger (and its
 * ancestors that have not heard it yet) receives it too. The objects reached by the down receive
 * the moves and the up of that touch, wherever the finger goes.
 */
public class InteractionManager {

    private final Stage myStage;
    private final ArrayList<DisplayObject> myReceivers = new ArrayList<DisplayObject>();
    private final ArrayList<DisplayObject> myHits = new ArrayList<DisplayObject>();
    private final Point myTempPoint = new Point();

    public InteractionManager(Stage stage) {
        myStage = stage;
    }

    public void onTouchEvent(MotionEvent ev, long timestamp) {
        RsMotionEvent e = new RsMotionEvent(ev, timestamp);
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN || myReceivers.isEmpty()) {
            dispatchToHits(e);
        }
        else {
            // a receiver that left the stage meanwhile hears no more of the touch
            ArrayList<DisplayObject> receivers = new ArrayList<DisplayObject>(myReceivers);
            for (DisplayObject dob : receivers) {
                if (dob.isDisposed() || dob.stage != myStage) continue;
                dispatch(dob, e);
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            myReceivers.clear();
        }
    }

    private void dispatchToHits(RsMotionEvent e) {
        myReceivers.clear();
        myHits.clear();
        collectHits(myStage, e.getX(), e.getY());
        myHits.add(myStage);

        int n = myHits.size();
        for (int i = 0; i < n; i++) {
            DisplayObject hit = myHits.get(i);
            if (myReceivers.contains(hit)) continue;
            e.transparent = false;
            for (DisplayObject o = hit; o != null; o = o.parent) {
                if (!o.isInteractive() || myReceivers.contains(o)) continue;
                myReceivers.add(o);
                dispatch(o, e);
            }
            if (!e.transparent) break;
        }
    }

    private void dispatch(DisplayObject dob, RsMotionEvent e) {
        e.setTarget(dob);
        dob.onMotion.dispatch(e);
    }

    /**
     * Collects the visible interactive objects hit at the stage point, topmost first.
     */
    private void collectHits(DisplayObject dob, float globalX, float globalY) {
        if (!dob.isVisible()) return;
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer) dob;
            for (int i = c.children.size() - 1; i >= 0; i--) {
                collectHits(c.children.get(i), globalX, globalY);
            }
        }
        if (dob.isInteractive() && dob != myStage) {
            myTempPoint.x = globalX;
            myTempPoint.y = globalY;
            DisplayUtil.globalToLocal(dob, myTempPoint, myTempPoint);
            if (dob.hitTest(myTempPoint.x, myTempPoint.y)) {
                myHits.add(dob);
            }
        }
    }
}
