package rs.lib.display;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObject;
import rs.lib.thread.DeferredAction;

/**
 * Lays out the stage's invalid boxes once at the end of the thread's pass, outer boxes first.
 */
public class RsBoxManager {

    private ArrayList<RsBox> myInvalidBoxes = new ArrayList<RsBox>();

    private DeferredAction myValidateAction = new DeferredAction(new Runnable() {
        @Override
        public void run() {
            validate();
        }
    }, "RsBoxManager.validate");

    public void add(RsBox box) {
        if (!myInvalidBoxes.contains(box)) {
            myInvalidBoxes.add(box);
        }
        myValidateAction.invalidate();
    }

    /**
     * Applies the layout of every box queued so far; boxes invalidated meanwhile wait for the
     * next pass.
     */
    public void validate() {
        if (myInvalidBoxes.isEmpty()) return;
        ArrayList<RsBox> boxes = myInvalidBoxes;
        myInvalidBoxes = new ArrayList<RsBox>();
        // outer boxes first, since their layout sizes the inner ones
        int n = boxes.size();
        int[] depths = new int[n];
        for (int i = 0; i < n; i++) {
            depths[i] = depth(boxes.get(i));
        }
        for (int d = 0, done = 0; done < n; d++) {
            for (int i = 0; i < n; i++) {
                if (depths[i] != d) continue;
                done++;
                RsBox box = boxes.get(i);
                if (!box.isDisposed() && box.stage != null) box.apply();
            }
        }
    }

    public void dispose() {
        myValidateAction.dispose();
        myInvalidBoxes.clear();
    }

    private static int depth(DisplayObject dob) {
        int d = 0;
        for (DisplayObject o = dob.parent; o != null; o = o.parent) {
            d++;
        }
        return d;
    }
}
