package rs.lib.controls;

import rs.lib.pixi.DisplayObject;

/**
 * A control around a content control, with a skin that shows the pressed (and focused) state.
 * It takes the content's size (at least myMinHeight high) unless its own size is given, in which
 * case the content gets that size and aligns itself in it.
 */
public class RsSkinnedContainer extends RsControl {

    protected DisplayObject mySkin;
    protected boolean myIsPressed = false;
    protected float myMinHeight = 0;

    private final RsControl myContent;
    private final AlphaSkin myDefaultSkin;

    public RsSkinnedContainer(RsControl content) {
        myContent = content;
        myDefaultSkin = new AlphaSkin(content);
        mySkin = myDefaultSkin;
        addChild(mySkin);
        addChild(content);
    }

    public RsControl getContent() {
        return myContent;
    }

    public DisplayObject getDefaultSkin() {
        return myDefaultSkin;
    }

    public void setPressed(boolean value) {
        if (myIsPressed == value) return;
        myIsPressed = value;
        reflectSkin();
    }

    protected void reflectSkin() {
        if (mySkin instanceof IPressable) {
            ((IPressable) mySkin).setPressed(myIsPressed || isFocused());
        }
    }

    @Override
    protected void doFocusChange(boolean focused) {
        reflectSkin();
    }

    @Override
    protected void doLayout() {
        RsControl content = myContent;
        content.setSize(myExplicitWidth, myExplicitHeight);
        content.validate();
        float w = Float.isNaN(myExplicitWidth) ? content.getWidth() : myExplicitWidth;
        float h = myExplicitHeight;
        if (Float.isNaN(h)) {
            h = Math.max(content.getHeight(), myMinHeight);
            if (h != content.getHeight()) {
                // the content centres itself in the taller box
                content.setHeight(h);
                content.validate();
            }
        }
        content.setX(isRtlMirrored() ? -w : 0);
        content.setY(0);
        setLayoutSize(w, h);
    }
}
