package rs.lib.controls;

import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBox;
import rs.lib.display.RsShadow;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.time.Ticker;

/**
 * A box of the HUD. Its width and height are either given (setSize, setWidth, setHeight; NaN gives
 * the choice back) or measured by its layout in doLayout(), which runs on invalidate() later in
 * the pass, or at once on validate(). init() runs doInit() once, at the latest when the control
 * comes onto a stage. A control can fade to a target alpha (hidden at 0), take the keyboard focus,
 * and shadow its text while it reaches below a HUD read conflict level.
 */
public class RsControl extends RsBox {

    private static final float ALPHA_SPEED = 1 / 250f;

    public Signal onVisibleChange = new Signal();

    /**
     * When the locale is right-to-left, such a control spreads leftwards from its x: its area is
     * from -width to 0.
     */
    public boolean supportsRtl = false;

    protected float myExplicitWidth = Float.NaN;
    protected float myExplicitHeight = Float.NaN;

    private boolean myIsInited = false;
    private boolean myIsFocusable = false;
    private float myTargetAlpha = Float.NaN;
    private HudReadConflict myHudReadConflict;
    private boolean myIsHudReadConflict = false;
    private RsShadow myReadShadow;
    private Ticker myTicker;
    private final Point myLastTouchPoint = new Point(Float.NaN, Float.NaN);
    private final Point myTempPoint = new Point();

    public RsControl() {
        onMotion.add(onOwnMotion);
    }

    public void init() {
        if (myIsInited) return;
        myIsInited = true;
        doInit();
    }

    /**
     * Builds the content; runs once.
     */
    protected void doInit() {
    }

    /**
     * Runs the layout now if it is invalid.
     */
    public void validate() {
        apply();
    }

    @Override
    public void setSize(float width, float height) {
        if (same(myExplicitWidth, width) && same(myExplicitHeight, height)) return;
        myExplicitWidth = width;
        myExplicitHeight = height;
        setLayoutSize(Float.isNaN(width) ? myWidth : width, Float.isNaN(height) ? myHeight : height);
        invalidate();
    }

    public void setWidth(float value) {
        setSize(value, myExplicitHeight);
    }

    public void setHeight(float value) {
        setSize(myExplicitWidth, value);
    }

    /**
     * The size that the layout found; unlike setSize it does not fix the size.
     */
    protected void setLayoutSize(float width, float height) {
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        onResize.dispatch(new Event("resize"));
    }

    @Override
    public void setVisible(boolean value) {
        boolean changed = isVisible() != value;
        super.setVisible(value);
        if (changed) onVisibleChange.dispatch((Object) this);
    }

    protected boolean isRtlMirrored() {
        return supportsRtl && RsLocale.rtl;
    }

    @Override
    public boolean hitTest(float x, float y) {
        if (!isRtlMirrored()) return super.hitTest(x, y);
        if (x > -myWidth && x < 0 && y > 0 && y < myHeight) return true;
        Point p = myTempPoint;
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            if (!child.isVisible()) continue;
            p.x = x;
            p.y = y;
            child.parentToLocal(p, p);
            if (child.hitTest(p.x, p.y)) return true;
        }
        return false;
    }

    /**
     * Whether the last touch that reached this control is over it.
     */
    public boolean isHit() {
        if (Float.isNaN(myLastTouchPoint.x)) return false;
        DisplayUtil.globalToLocal(this, myLastTouchPoint, myTempPoint);
        return hitTest(myTempPoint.x, myTempPoint.y);
    }

    /**
     * Fades the alpha to the value; a control that fades out to 0 hides. Off stage it jumps there.
     */
    public void setTargetAlpha(float value) {
        myTargetAlpha = value;
        if (stage == null) {
            setAlpha(value);
            finishFade();
            return;
        }
        updateTicking();
    }

    public void setHudReadConflict(HudReadConflict value) {
        myHudReadConflict = value;
        if (value == null) applyReadShadow(this, null);
        updateTicking();
    }

    public void setFocusable(boolean value) {
        if (myIsFocusable == value) return;
        myIsFocusable = value;
        if (stage == null) return;
        FocusManager fm = stage.getUiManager().getFocusManager();
        if (value) {
            fm.add(this);
        }
        else {
            fm.remove(this);
        }
    }

    public boolean isFocused() {
        return stage != null && stage.getUiManager().getFocusManager().getFocused() == this;
    }

    public void setFocused(boolean value) {
        if (stage == null) return;
        FocusManager fm = stage.getUiManager().getFocusManager();
        if (value) {
            fm.setFocused(this);
        }
        else if (fm.getFocused() == this) {
            fm.setFocused(null);
        }
    }

    /**
     * The focus came or went.
     */
    protected void doFocusChange(boolean focused) {
    }

    /**
     * The centre key was pressed while the control has the focus; returns true when it acted.
     */
    protected boolean doKeyAction() {
        return false;
    }

    @Override
    protected void doStageAdded() {
        init();
        if (myIsFocusable) stage.getUiManager().getFocusManager().add(this);
        updateTicking();
    }

    @Override
    protected void doStageRemoved() {
        // a disposed stage has let go of its UiManager
        UiManager uiManager = stage.getUiManager();
        if (myIsFocusable && uiManager != null) uiManager.getFocusManager().remove(this);
        setTicker(null);
    }

    private void updateTicking() {
        boolean fading = !Float.isNaN(myTargetAlpha);
        setTicker(stage != null && (fading || myHudReadConflict != null) ? stage.getTicker() : null);
    }

    private void setTicker(Ticker ticker) {
        if (myTicker == ticker) return;
        if (myTicker != null) myTicker.onTick.remove(onTick);
        myTicker = ticker;
        if (ticker != null) ticker.onTick.add(onTick);
    }

    private void tickFade(long deltaMs) {
        float alpha = getAlpha();
        float step = ALPHA_SPEED * deltaMs;
        if (Math.abs(myTargetAlpha - alpha) <= step) {
            setAlpha(myTargetAlpha);
            finishFade();
            updateTicking();
            return;
        }
        setAlpha(alpha + (myTargetAlpha > alpha ? step : -step));
    }

    private void finishFade() {
        float target = myTargetAlpha;
        myTargetAlpha = Float.NaN;
        if (target == 0 && isVisible()) setVisible(false);
    }

    private void checkHudReadConflict() {
        myTempPoint.x = 0;
        myTempPoint.y = myHeight;
        DisplayUtil.localToGlobal(this, myTempPoint, myTempPoint);
        boolean conflict = myHudReadConflict.isConflict(myTempPoint.y);
        if (!conflict && !myIsHudReadConflict) return;
        myIsHudReadConflict = conflict;
        if (conflict && myReadShadow == null) {
            myReadShadow = new RsShadow();
            myReadShadow.y = Math.max(1, stage.getUiManager().dpiScale);
            myReadShadow.alpha = 0.6f;
        }
        // text added meanwhile gets its shadow too
        applyReadShadow(this, conflict ? myReadShadow : null);
    }

    private static void applyReadShadow(DisplayObjectContainer container, RsShadow shadow) {
        int n = container.children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = container.children.get(i);
            if (child instanceof TextField) {
                ((TextField) child).setShadow(shadow);
            }
            else if (child instanceof DisplayObjectContainer) {
                applyReadShadow((DisplayObjectContainer) child, shadow);
            }
        }
    }

    private static boolean same(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    private EventListener onOwnMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            myLastTouchPoint.x = e.getX();
            myLastTouchPoint.y = e.getY();
        }
    };

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (!Float.isNaN(myTargetAlpha)) tickFade(myTicker.lastDeltaMs);
            if (myHudReadConflict != null && stage != null) checkHudReadConflict();
        }
    };
}
