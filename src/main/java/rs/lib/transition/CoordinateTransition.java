package rs.lib.transition;

import rs.lib.pixi.DisplayObject;

/**
 * Moves a display object along the straight line from a start point to a finish point by a phase,
 * 0 at the start and 1 at the finish.
 */
public class CoordinateTransition {

    private final DisplayObject myTarget;
    private float myStartX;
    private float myStartY;
    private float myFinishX;
    private float myFinishY;

    public CoordinateTransition(DisplayObject target) {
        myTarget = target;
        myStartX = myFinishX = target.getX();
        myStartY = myFinishY = target.getY();
    }

    public void setStart(float x, float y) {
        myStartX = x;
        myStartY = y;
    }

    public void setFinish(float x, float y) {
        myFinishX = x;
        myFinishY = y;
    }

    public void setPhase(float phase) {
        myTarget.setX(myStartX + (myFinishX - myStartX) * phase);
        myTarget.setY(myStartY + (myFinishY - myStartY) * phase);
    }
}
