/*
 * Builds a button as a RsSkinnedContainer whose content is a horizontal row holding an optional
 * icon and a label, the icon placed before or after it. doLayout turns NaN padding and min height
 * into dp defaults times dpiScale before the row lays out. The motion listener tracks one touch
 * from down to up and sets the pressed state as it goes. Scheme ids pull the label colour and the
 * label and icon alpha from the stage's UiManager, reapplied on each scheme change while on stage.
 */
package rs.lib.controls;

import rs.lib.DeviceProfile;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;

/**
 * A button: an icon and a text label in a row, with paddings, at least a minimal height. A tap (a
 * touch that goes down on it and comes up on it without dragging) dispatches onAction, as does
 * the centre key while it has the focus. Its text colour and alpha can follow scheme values.
 */
public class RsButton extends RsSkinnedContainer {

    /**
     * Values for setIconAlign; placeIcon puts the icon first for LEFT, last otherwise.
     */
    public static final int ICON_ALIGN_LEFT = 0;
    public static final int ICON_ALIGN_RIGHT = 1;

    // default sizes in dp
    private static final float DEFAULT_PADDING_HORIZONTAL = 12;
    /**
     * These dp values are multiplied by dpiScale in doLayout.
     */
    private static final float DEFAULT_PADDING_VERTICAL = 8;
    private static final float DEFAULT_MIN_HEIGHT = 40;
    private static final float ICON_GAP = 8;
    private static final float DEFAULT_FONT_SIZE = 16;

    /**
     * Dispatched with the button itself as payload, by a tap or by the centre key.
     */
    public Signal onAction = new Signal();

    /**
     * Lets the touches through to the objects below as well.
     */
    public boolean touchTransparent = false;

    /**
     * The label's style; the theme's medium style when null.
     */
    public FontStyle fontStyle;

    /**
     * The row is the content container; myLayout is the layout the row was built with.
     */
    private final RsFlowContainer myRow;
    private final HorizontalLayout myLayout;
    private TextField myLabel;
    private Sprite myIcon;
    private int myIconAlign = ICON_ALIGN_LEFT;
    private String myAlphaSchemeId;
    private String myColorSchemeId;
    private boolean myIsEnabled = true;
    /**
     * True from a down on the button until the up, a drag or disabling; only a tracked touch can
     * act.
     */
    private boolean myIsTracking = false;
    private float myDownX;
    private float myDownY;
    /**
     * The UiManager subscribed to in doStageAdded, kept so the same one is unsubscribed in
     * doStageRemoved.
     */
    private UiManager mySchemeSource;

    // NaN takes the default
    private float myPaddingTop = Float.NaN;
    private float myPaddingLeft = Float.NaN;
    private float myPaddingRight = Float.NaN;
    private float myMinHeightValue = Float.NaN;

    public RsButton() {
        this(new HorizontalLayout());
    }

    /**
     * The layout is made in the public constructor so this one can hand it to super and also keep
     * it in a field.
     */
    private RsButton(HorizontalLayout layout) {
        super(new RsFlowContainer(layout));
        myLayout = layout;
        layout.setHorizontalAlign(FlowLayout.CENTER);
        layout.setVerticalAlign(FlowLayout.MIDDLE);
        myRow = (RsFlowContainer) getContent();
        // doLayout hides an empty label, and the row is set to skip invisible children.
        myRow.setSkipInvisible(true);
        setInteractive(true);
        onMotion.add(onButtonMotion);
    }

    @Override
    protected void doInit() {
        // Runs once, at the latest when the button reaches a stage, so a label exists before
        // layout.
        requestLabel();
    }

    public TextField getLabel() {
        return myLabel;
    }

    public TextField requestLabel() {
        if (myLabel == null) {
            myLabel = new TextField(findFontStyle());
            // With a left icon at index 0 the label goes to 1; otherwise it goes first and a right
            // icon follows it.
            int index = myIcon != null && myIconAlign == ICON_ALIGN_LEFT ? 1 : 0;
            myRow.addChildAt(myLabel, index);
            // Off stage this does nothing; doStageAdded applies the scheme later.
            updateScheme();
            invalidate();
        }
        return myLabel;
    }

    public void setText(String value) {
        requestLabel().setText(value);
        invalidate();
    }

    /**
     * Null removes the icon.
     */
    public void setDefaultIcon(Sprite icon) {
        // The same icon again is a no-op.
        if (myIcon == icon) return;
        if (myIcon != null) myRow.removeChild(myIcon);
        myIcon = icon;
        if (icon != null) {
            // Detached from any earlier parent before it is placed in the row.
            if (icon.parent != null) icon.parent.removeChild(icon);
            placeIcon();
            updateScheme();
        }
        invalidate();
    }

    /**
     * ICON_ALIGN_LEFT or ICON_ALIGN_RIGHT of the label.
     */
    public void setIconAlign(int value) {
        if (myIconAlign == value) return;
        myIconAlign = value;
        // An existing icon is moved to the new end at once.
        if (myIcon != null) placeIcon();
        invalidate();
    }

    public void setAlphaSchemeId(String value) {
        myAlphaSchemeId = value;
        updateScheme();
    }

    public void setColorSchemeId(String value) {
        myColorSchemeId = value;
        updateScheme();
    }

    /**
     * An explicit value is used as given, not scaled by dpiScale as the defaults are.
     */
    public void setPaddingTop(float value) {
        myPaddingTop = value;
        invalidate();
    }

    public void setPaddingLeft(float value) {
        myPaddingLeft = value;
        invalidate();
    }

    public void setPaddingRight(float value) {
        myPaddingRight = value;
        invalidate();
    }

    public void setMinHeight(float value) {
        myMinHeightValue = value;
        invalidate();
    }

    /**
     * A disabled button neither presses nor acts.
     */
    public void setEnabled(boolean value) {
        if (myIsEnabled == value) return;
        myIsEnabled = value;
        if (!value) {
            // Dropping tracking mid-touch means the following up cannot dispatch onAction.
            myIsTracking = false;
            setPressed(false);
        }
    }

    @Override
    protected boolean doKeyAction() {
        // Returning false leaves the key unconsumed for FocusManager.
        if (!myIsEnabled) return false;
        onAction.dispatch((Object) this);
        return true;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        mySchemeSource = stage.getUiManager();
        // Scheme changes of this stage's UiManager are followed only while on stage.
        mySchemeSource.onSchemeChange.add(onSchemeChange);
        updateScheme();
    }

    @Override
    protected void doStageRemoved() {
        // Unsubscribes before super runs, using the stored manager.
        mySchemeSource.onSchemeChange.remove(onSchemeChange);
        mySchemeSource = null;
        super.doStageRemoved();
    }

    @Override
    protected void doLayout() {
        // findUiManager falls back to the thread's stage before the button joins one.
        float dpiScale = findUiManager().dpiScale;
        if (myLabel != null) {
            // A fontStyle set after the label exists is applied here.
            if (fontStyle != null && myLabel.style != fontStyle) myLabel.setStyle(fontStyle);
            // an empty label takes no place
            myLabel.setVisible(myLabel.getText().length() != 0);
        }
        float vertical = DEFAULT_PADDING_VERTICAL * dpiScale;
        float horizontal = DEFAULT_PADDING_HORIZONTAL * dpiScale;
        // With dpiScale 2 the defaults give top and bottom 16, left and right 24, gap 16 and min
        // height 80; the bottom padding always takes the default.
        myLayout.setPaddingTop(Float.isNaN(myPaddingTop) ? vertical : myPaddingTop);
        myLayout.setPaddingBottom(vertical);
        myLayout.setPaddingLeft(Float.isNaN(myPaddingLeft) ? horizontal : myPaddingLeft);
        myLayout.setPaddingRight(Float.isNaN(myPaddingRight) ? horizontal : myPaddingRight);
        myLayout.setGap(ICON_GAP * dpiScale);
        myMinHeight = Float.isNaN(myMinHeightValue) ? DEFAULT_MIN_HEIGHT * dpiScale : myMinHeightValue;
        // The row is invalidated so it lays out again with the paddings just set.
        myRow.invalidate();
        super.doLayout();
    }

    private void placeIcon() {
        // Removed first so the right-aligned index, the child count, puts it last.
        if (myIcon.parent == myRow) myRow.removeChild(myIcon);
        myRow.addChildAt(myIcon, myIconAlign == ICON_ALIGN_LEFT ? 0 : myRow.children.size());
    }

    private UiManager findUiManager() {
        Stage s = stage != null ? stage : Stage.getThreadInstance();
        return s.getUiManager();
    }

    private FontStyle findFontStyle() {
        if (fontStyle != null) return fontStyle;
        UiManager uiManager = findUiManager();
        if (uiManager.theme != null) return uiManager.theme.getMediumFontStyle();
        // With no theme the label gets a plain style of DEFAULT_FONT_SIZE dp.
        return new FontStyle(DEFAULT_FONT_SIZE * uiManager.dpiScale);
    }

    private void updateScheme() {
        // Off stage there is no UiManager to read from; doStageAdded calls this again.
        if (stage == null) return;
        UiManager uiManager = stage.getUiManager();
        if (myColorSchemeId != null && myLabel != null) {
            myLabel.setColor(uiManager.getSchemeInt(myColorSchemeId));
        }
        if (myAlphaSchemeId != null) {
            float alpha = uiManager.getSchemeFloat(myAlphaSchemeId);
            // The scheme alpha goes to the label and icon, leaving the button's own alpha free for
            // fades.
            if (myLabel != null) myLabel.setAlpha(alpha);
            if (myIcon != null) myIcon.setAlpha(alpha);
        }
    }

    private EventListener onSchemeChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateScheme();
        }
    };

    private EventListener onButtonMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            RsMotionEvent e = (RsMotionEvent) event;
            // Set before the enabled check, so a disabled button also passes touches through.
            if (touchTransparent) e.transparent = true;
            if (!myIsEnabled) return;
            if (e.isDown()) {
                // A down already consumed by another object is ignored; consuming it here keeps
                // others from taking it too.
                if (e.consumed) return;
                e.consumed = true;
                myIsTracking = true;
                myDownX = e.getX();
                myDownY = e.getY();
                setPressed(true);
            }
            else if (e.isMove()) {
                if (!myIsTracking) return;
                float dx = e.getX() - myDownX;
                float dy = e.getY() - myDownY;
                // dx 6 and dy 8 give a distance of 10, which ends the tap when dragThreshold is
                // below 10.
                if (Math.sqrt(dx * dx + dy * dy) > DeviceProfile.dragThreshold) {
                    // a drag is no tap
                    myIsTracking = false;
                    setPressed(false);
                    return;
                }
                // The pressed look follows whether the finger is still over the button.
                setPressed(isHit());
            }
            else if (e.isUp()) {
                if (!myIsTracking) return;
                myIsTracking = false;
                setPressed(false);
                // Only a release over the button acts and consumes the event.
                if (isHit()) {
                    e.consumed = true;
                    onAction.dispatch((Object) RsButton.this);
                }
            }
        }
    };
}
