/*
 * Keeps the focusable controls a stage registers and which one has the focus. Key-down events are
 * turned into moves or an action: arrows pick the best shown control in that direction, the centre
 * keys call the focused control's doKeyAction. Every focus change goes through setFocused, which
 * tells the old control, then the new one.
 */
package rs.lib.controls;

import android.view.KeyEvent;

import java.util.ArrayList;

import rs.lib.display.DisplayUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsKeyEvent;
import rs.lib.pixi.Stage;

/**
 * Moves the keyboard (D-pad) focus between the focusable controls that are shown on the stage: an
 * arrow key focuses the nearest control in its direction, the centre key triggers the focused one.
 */
public class FocusManager {

    private final Stage myStage;
    private final ArrayList<RsControl> myControls = new ArrayList<RsControl>();
    private RsControl myFocused;
    private final Point myTempPoint = new Point();

    FocusManager(Stage stage) {
        myStage = stage;
    }

    void dispose() {
        myControls.clear();
        myFocused = null;
    }

    void add(RsControl control) {
        // Adding twice keeps one entry.
        if (!myControls.contains(control)) myControls.add(control);
    }

    void remove(RsControl control) {
        myControls.remove(control);
        // Going through setFocused lets the removed control hear doFocusChange(false).
        if (myFocused == control) setFocused(null);
    }

    public RsControl getFocused() {
        return myFocused;
    }

    public void setFocused(RsControl control) {
        if (myFocused == control) return;
        RsControl old = myFocused;
        // myFocused is set before the callbacks, so getFocused already reports the new control
        // inside them.
        myFocused = control;
        if (old != null) old.doFocusChange(false);
        if (control != null) control.doFocusChange(true);
    }

    /**
     * Returns true when the key was used.
     */
    public boolean onKeyEvent(RsKeyEvent e) {
        KeyEvent ke = e.getKeyEvent();
        // Only down events act; anything else is reported unused.
        if (ke.getAction() != KeyEvent.ACTION_DOWN) return false;
        boolean used = false;
        switch (ke.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Counts only when the focused control is shown and its doKeyAction returns true.
                used = myFocused != null && isShown(myFocused) && myFocused.doKeyAction();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                used = moveFocus(-1, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                used = moveFocus(1, 0);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                used = moveFocus(0, -1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                used = moveFocus(0, 1);
                break;
        }
        if (used) e.consumed = true;
        return used;
    }

    /**
     * Without a shown focused control the first shown one takes the focus. Otherwise the nearest
     * control whose centre lies in the direction wins, a sideways offset counting twice.
     */
    private boolean moveFocus(float dirX, float dirY) {
        // A focused control that is hidden or off this stage is treated as no focus.
        RsControl from = myFocused != null && isShown(myFocused) ? myFocused : null;
        if (from == null) {
            // The first shown control in the order of adding takes the focus.
            for (RsControl control : myControls) {
                if (isShown(control)) {
                    setFocused(control);
                    return true;
                }
            }
            return false;
        }
        // findCenter writes into the shared myTempPoint, so the start is copied out before the
        // next call overwrites it.
        Point p = findCenter(from);
        float fromX = p.x;
        float fromY = p.y;
        RsControl best = null;
        float bestScore = Float.MAX_VALUE;
        for (RsControl control : myControls) {
            if (control == from || !isShown(control)) continue;
            p = findCenter(control);
            float dx = p.x - fromX;
            float dy = p.y - fromY;
            // Distance along the direction; y grows downwards since up uses dirY -1.
            float along = dx * dirX + dy * dirY;
            // Controls level with or behind the start never win.
            if (along <= 0) continue;
            float across = Math.abs(dx * dirY - dy * dirX);
            // Moving right, a centre at dx 100, dy 30 scores 160 and one at dx 150, dy 0 scores
            // 150, so the second wins.
            float score = along + 2 * across;
            if (score < bestScore) {
                bestScore = score;
                best = control;
            }
        }
        if (best == null) return false;
        setFocused(best);
        return true;
    }

    private Point findCenter(RsControl control) {
        myTempPoint.x = control.getWidth() / 2;
        myTempPoint.y = control.getHeight() / 2;
        return DisplayUtil.localToGlobal(control, myTempPoint, myTempPoint);
    }

    private boolean isShown(RsControl control) {
        // A control on another stage, or with any hidden ancestor, is not shown.
        if (control.stage != myStage) return false;
        for (DisplayObject o = control; o != null; o = o.parent) {
            if (!o.isVisible()) return false;
        }
        return true;
    }
}
