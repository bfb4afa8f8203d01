package rs.lib.ui;

import android.os.SystemClock;

import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.Timer;

/**
 * Turns drags on a display object into paging: cells of the cell width, a page of
 * pageCellCount cells. The scroll (called scrollX whatever the orientation) is 0 at the first
 * page (plus the side gap) and goes negative page by page; the owner moves its content by it.
 * Dragging along the orientation scrolls (up to the edge width past the ends); on release the
 * scroll settles on the nearest page, or the next one in the direction of a flick, then onFinish
 * is dispatched with the selected index set to that page.
 */
public class SwipeController {

    private static final long SETTLE_MS = 250;
    private static final long FRAME_MS = 16;
    /**
     * A release faster than this (px/ms) turns the page.
     */
    private static final float FLICK_SPEED = 0.5f;

    public Signal onDragStart = new Signal();
    public Signal onScrollX = new Signal();
    public Signal onFinish = new Signal();

    /**
     * When set, a drag across the orientation gives the touch up.
     */
    public boolean cancelOnVerticalDrag = true;

    private boolean myIsVertical = false;
    private int myCellCount = 1;
    private int myPageCellCount = 1;
    private float myCellWidth = 100;
    private float myEdgeWidth = 0;
    private float mySideGap = 0;
    private int mySelectedIndex = 0;
    private float myScrollX = 0;

    private DisplayObject myTarget;
    private boolean myIsTouched = false;
    private boolean myIsDragging = false;
    private float myDownPos;
    private float myDownCross;
    private float myDragStartScroll;
    private float myLastPos;
    private long myLastMs;
    private float mySpeed;

    private Timer myTimer;
    private boolean myIsSettling = false;
    private float mySettleFrom;
    private float mySettleTo;
    private long mySettleStartMs;

    /**
     * "horizontal" or "vertical".
     */
    public void setOrientation(String value) {
        myIsVertical = "vertical".equals(value);
    }

    public void setCellCount(int value) {
        myCellCount = value;
    }

    public void setPageCellCount(int value) {
        myPageCellCount = value;
    }

    public void setCellWidth(float value) {
        myCellWidth = value;
    }

    public float getCellWidth() {
        return myCellWidth;
    }

    public void setEdgeWidth(float value) {
        myEdgeWidth = value;
    }

    public void setSideGap(float value) {
        mySideGap = value;
    }

    public int getSelectedIndex() {
        return mySelectedIndex;
    }

    /**
     * Jumps to the page.
     */
    public void setSelectedIndex(int value) {
        stopSettling();
        mySelectedIndex = clampPage(value);
        setScroll(findPageScroll(mySelectedIndex));
    }

    public float getScrollX() {
        return myScrollX;
    }

    public void setScrollX(float value) {
        setScroll(value);
    }

    /**
     * Brings the scroll to the selected page after the cell width changed.
     */
    public void updateScrollX() {
        if (myIsSettling) {
            mySettleTo = findPageScroll(mySelectedIndex);
            return;
        }
        if (myIsDragging) return;
        setScroll(findPageScroll(mySelectedIndex));
    }

    /**
     * Scrolls to the page as a swipe would, then dispatches onFinish.
     */
    public void manualSwipeToPage(int page) {
        settleTo(clampPage(page));
    }

    public void startTouchListening(DisplayObject target) {
        myTarget = target;
        target.onMotion.add(onTouch);
    }

    public void stopTouchListening() {
        if (myTarget != null) myTarget.onMotion.remove(onTouch);
        myTarget = null;
        myIsTouched = false;
        myIsDragging = false;
        stopSettling();
    }

    private int getPageCount() {
        return Math.max(1, (myCellCount + myPageCellCount - 1) / myPageCellCount);
    }

    private int clampPage(int page) {
        return Math.max(0, Math.min(getPageCount() - 1, page));
    }

    private float getPageWidth() {
        return myPageCellCount * myCellWidth;
    }

    private float findPageScroll(int page) {
        return mySideGap - page * getPageWidth();
    }

    private void setScroll(float value) {
        if (myScrollX == value) return;
        myScrollX = value;
        onScrollX.dispatch((Object) this);
    }

    private void onDown(float pos, float cross, long ms) {
        myIsTouched = true;
        myIsDragging = false;
        myDownPos = pos;
        myDownCross = cross;
        myLastPos = pos;
        myLastMs = ms;
        mySpeed = 0;
    }

    private void onMove(float pos, float cross, long ms) {
        if (!myIsTouched) return;
        if (!myIsDragging) {
            float along = pos - myDownPos;
            float across = cross - myDownCross;
            float threshold = DeviceProfile.dragThreshold;
            if (cancelOnVerticalDrag && Math.abs(across) > threshold && Math.abs(across) > Math.abs(along)) {
                myIsTouched = false;
                return;
            }
            if (Math.abs(along) <= threshold) return;
            // a drag takes over from a settling scroll
            stopSettling();
            myIsDragging = true;
            myDownPos = pos;
            myDragStartScroll = myScrollX;
            onDragStart.dispatch((Object) this);
        }
        long dt = ms - myLastMs;
        if (dt > 0) mySpeed = (pos - myLastPos) / dt;
        myLastPos = pos;
        myLastMs = ms;
        float max = findPageScroll(0) + myEdgeWidth;
        float min = findPageScroll(getPageCount() - 1) - myEdgeWidth;
        setScroll(Math.max(min, Math.min(max, myDragStartScroll + pos - myDownPos)));
    }

    private void onUp() {
        boolean wasDragging = myIsDragging;
        myIsTouched = false;
        myIsDragging = false;
        if (!wasDragging) return;
        float page = (mySideGap - myScrollX) / getPageWidth();
        int target;
        if (mySpeed < -FLICK_SPEED) {
            target = (int) Math.ceil(page);
        }
        else if (mySpeed > FLICK_SPEED) {
            target = (int) Math.floor(page);
        }
        else {
            target = Math.round(page);
        }
        settleTo(clampPage(target));
    }

    private void settleTo(int page) {
        mySelectedIndex = page;
        mySettleFrom = myScrollX;
        mySettleTo = findPageScroll(page);
        mySettleStartMs = SystemClock.uptimeMillis();
        myIsSettling = true;
        if (myTimer == null) {
            myTimer = new Timer(FRAME_MS);
            myTimer.onTick.add(onTimerTick);
        }
        myTimer.start();
    }

    private void stopSettling() {
        myIsSettling = false;
        if (myTimer != null) myTimer.stop();
    }

    private void tickSettle() {
        float t = Math.min(1, (SystemClock.uptimeMillis() - mySettleStartMs) / (float) SETTLE_MS);
        // ease out
        float eased = 1 - (1 - t) * (1 - t);
        setScroll(mySettleFrom + (mySettleTo - mySettleFrom) * eased);
        if (t < 1) return;
        stopSettling();
        onFinish.dispatch((Object) this);
    }

    private EventListener onTouch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            float pos = myIsVertical ? e.getY() : e.getX();
            float cross = myIsVertical ? e.getX() : e.getY();
            long ms = e.getMotionEvent().getEventTime();
            if (e.isDown()) {
                onDown(pos, cross, ms);
            }
            else if (e.isMove()) {
                onMove(pos, cross, ms);
            }
            else if (e.isUp()) {
                onUp();
            }
        }
    };

    private EventListener onTimerTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (myIsSettling) tickSettle();
        }
    };
}
