package yo.lib.skyeraser.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Two-finger pinch detector: the scale factor is the change in distance between the first two
 * pointers since the last reported step, and the focus is their midpoint.
 */
public class CustomScaleGestureDetector {

    public interface OnScaleGestureListener {
        /**
         * Returns true when the step was used; the next factor is then measured from here.
         */
        boolean onScale(CustomScaleGestureDetector detector);

        /**
         * Returns false to ignore this pinch.
         */
        boolean onScaleBegin(CustomScaleGestureDetector detector);

        void onScaleEnd(CustomScaleGestureDetector detector);
    }

    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {
        @Override
        public boolean onScale(CustomScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(CustomScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(CustomScaleGestureDetector detector) {
            // A listener that keeps no state has nothing to finish.
        }
    }

    private final OnScaleGestureListener myListener;
    /**
     * Fingers closer than this are not a pinch.
     */
    private final int myMinSpan;
    private boolean myInProgress;
    private float myPreviousSpan;
    private float myCurrentSpan;
    private float myFocusX;
    private float myFocusY;

    public CustomScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        myListener = listener;
        myMinSpan = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2);
        if (ended) {
            if (myInProgress) {
                myListener.onScaleEnd(this);
                myInProgress = false;
            }
            return true;
        }
        if (event.getPointerCount() < 2) {
            return myInProgress;
        }
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        myFocusX = (x0 + x1) / 2;
        myFocusY = (y0 + y1) / 2;
        myCurrentSpan = (float) Math.hypot(x1 - x0, y1 - y0);
        if (!myInProgress) {
            if (myCurrentSpan >= myMinSpan) {
                myPreviousSpan = myCurrentSpan;
                myInProgress = myListener.onScaleBegin(this);
            }
        } else if (action == MotionEvent.ACTION_MOVE && myListener.onScale(this)) {
            myPreviousSpan = myCurrentSpan;
        }
        return true;
    }

    public float getScaleFactor() {
        return myPreviousSpan > 0 ? myCurrentSpan / myPreviousSpan : 1f;
    }

    public float getFocusX() {
        return myFocusX;
    }

    public float getFocusY() {
        return myFocusY;
    }
}
