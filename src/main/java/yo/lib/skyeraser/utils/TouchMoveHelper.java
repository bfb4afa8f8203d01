/*
 * Turns one-finger drag touch events into translations of a shared position matrix. Each move
 * delta becomes a translation matrix, the layers coordinator returns a corrected version, and only
 * that result is concatenated onto positionMatrix. A null result cancels the step. The helper
 * tracks one primary pointer and hands control to another finger when the primary lifts. pause and
 * resume let another gesture take over mid-drag; resume re-syncs the last position so the drag
 * does not jump. ACTION_UP and ACTION_CANCEL clear all tracking state.
 */
package yo.lib.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import yo.lib.skyeraser.core.editor.LayersCoordinator;

public class TouchMoveHelper {

    public static final String LOG_TAG = "TouchMoveHelper";
    /**
     * Owned by the caller and changed in place; this helper only post-concatenates onto it.
     */
    private final Matrix positionMatrix;
    private final LayersCoordinator layersCoordinator;
    private Matrix tempPositionMatrix = new Matrix();
    private float[] matrixBuffer = new float[9];

    /**
     * Controls whether ACTION_MOVE events are handled. It is set on ACTION_DOWN and by resume, and
     * cleared by pause and reset.
     */
    private boolean inProgress = false;

    /**
     * The id, not the index, of the pointer whose motion drives the drag, because pointer indices
     * shift as fingers go down and up.
     */
    private int primaryPointerId = MotionEvent.INVALID_POINTER_ID;

    private Point previousPrimaryPoint;
    /**
     * Last seen position of the primary pointer; each move computes its delta from here.
     */
    private float lastX;
    private float lastY;

    public TouchMoveHelper(Matrix positionMatrix, LayersCoordinator layersCoordinator) {
        this.positionMatrix = positionMatrix;
        this.layersCoordinator = layersCoordinator;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (MotionEventCompat.getActionMasked(motionEvent)) {
            case MotionEvent.ACTION_DOWN: {
                // The first finger down becomes the primary pointer.
                primaryPointerId = motionEvent.getPointerId(0);
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                inProgress = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(motionEvent);
                // Returning false tells the caller the event was not consumed, although the
                // tracking state has already been updated.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!inProgress) {
                    return false;
                }
                int primaryPointerIndex = motionEvent.findPointerIndex(primaryPointerId);

                float x = motionEvent.getX(primaryPointerIndex);
                float y = motionEvent.getY(primaryPointerIndex);

                // The delta since the last handled event, for example from (100,100) to (110,95),
                // gives a translation of (10,-5).
                float dx = motionEvent.getX(primaryPointerIndex) - lastX;
                float dy = motionEvent.getY(primaryPointerIndex) - lastY;
                tempPositionMatrix.reset();
                tempPositionMatrix.postTranslate(dx, dy);
                // The coordinator may return an adjusted translation or null to refuse the move.
                Matrix moveMatrix = layersCoordinator.getCorrectMoveMatrix(tempPositionMatrix);
                if (moveMatrix != null) {
                    // postConcat applies the corrected move after the current position, so
                    // repeated steps add up.
                    positionMatrix.postConcat(moveMatrix);
                    tempPositionMatrix = moveMatrix;
                    tempPositionMatrix.getValues(matrixBuffer);
                } else {
                    // The reference point still advances on a refused move, so the refused delta
                    // is not carried into the next one.
                    lastX = x;
                    lastY = y;
                    return false;
                }

                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                reset();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * During ACTION_POINTER_UP the lifting pointer is still in the event. If it was the primary,
     * the pointer at index 1 takes over when index 0 lifts, otherwise index 0 does. In both cases
     * lastX and lastY are reloaded from the now-primary pointer, so the next move measures from
     * that finger's position instead of jumping.
     */
    private void handlePointerUp(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        if (pointerId == primaryPointerId) {
            previousPrimaryPoint = new Point();
            previousPrimaryPoint.set((int) motionEvent.getX(actionIndex), (int) motionEvent.getY(actionIndex));
            primaryPointerId = actionIndex == 0 ? motionEvent.getPointerId(1) : motionEvent.getPointerId(0);
            final int newPrimaryPointerIndex = motionEvent.findPointerIndex(primaryPointerId);
            lastX = motionEvent.getX(newPrimaryPointerIndex);
            lastY = motionEvent.getY(newPrimaryPointerIndex);
            Logger.v(LOG_TAG, "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newPrimaryPointerIndex, lastX, lastY);
        } else {
            final int currentPrimaryPointerIndex = motionEvent.findPointerIndex(primaryPointerId);
            lastX = motionEvent.getX(currentPrimaryPointerIndex);
            lastY = motionEvent.getY(currentPrimaryPointerIndex);
        }
    }

    /**
     * Re-reads the primary pointer's position from the current event before re-enabling moves, so
     * the motion made while paused is not applied as one large delta. inProgress becomes true
     * whatever the action type.
     */
    public void resume(MotionEvent motionEvent) {
        Logger.v(LOG_TAG, "resume: event=%s", motionEvent);
        int actionMasked = MotionEventCompat.getActionMasked(motionEvent);
        if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(motionEvent);
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            int primaryPointerIndex = motionEvent.findPointerIndex(primaryPointerId);
            lastX = motionEvent.getX(primaryPointerIndex);
            lastY = motionEvent.getY(primaryPointerIndex);
        }
        inProgress = true;
    }

    /**
     * Move events are then ignored, and onTouchEvent returns false for them, until resume or a new
     * ACTION_DOWN.
     */
    public void pause() {
        Logger.v(LOG_TAG, "pause");
        inProgress = false;
    }

    /**
     * Restores the state held before any touch. The next drag must start with ACTION_DOWN, or with
     * resume after a new primary pointer has been set.
     */
    public void reset() {
        inProgress = false;
        lastX = 0;
        lastY = 0;
        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
        previousPrimaryPoint = null;
    }

    public boolean isInProgress() {
        return inProgress;
    }
}
