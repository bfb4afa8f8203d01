package rs.lib.controls.layout;

import java.util.List;

import rs.lib.display.DisplayUtil;
import rs.lib.display.RsBox;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Size;

/**
 * Places the items of a flow container: paddings around them, a gap between them, and an
 * alignment on each axis. With supportsRtl, a right-to-left locale mirrors the layout.
 */
public abstract class FlowLayout {

    public static final int TOP = 1;
    public static final int MIDDLE = 2;
    public static final int BOTTOM = 3;
    public static final int LEFT = 4;
    public static final int CENTER = 5;
    public static final int RIGHT = 6;

    public boolean supportsRtl = false;

    protected float myGap = 0;
    protected float myPaddingLeft = 0;
    protected float myPaddingRight = 0;
    protected float myPaddingTop = 0;
    protected float myPaddingBottom = 0;
    protected int myHorizontalAlign = LEFT;
    protected int myVerticalAlign = TOP;

    /**
     * Places the items in a box of the width and height, where NaN takes what the items need,
     * and puts the size of the box into out.
     */
    public abstract void apply(List<DisplayObject> items, float width, float height, Size out);

    public void setGap(float value) {
        myGap = value;
    }

    public void setPaddingLeft(float value) {
        myPaddingLeft = value;
    }

    public float getPaddingLeft() {
        return myPaddingLeft;
    }

    public void setPaddingRight(float value) {
        myPaddingRight = value;
    }

    public void setPaddingTop(float value) {
        myPaddingTop = value;
    }

    public void setPaddingBottom(float value) {
        myPaddingBottom = value;
    }

    /**
     * LEFT, CENTER or RIGHT.
     */
    public void setHorizontalAlign(int value) {
        myHorizontalAlign = value;
    }

    /**
     * TOP, MIDDLE or BOTTOM.
     */
    public void setVerticalAlign(int value) {
        myVerticalAlign = value;
    }

    protected boolean isRtl() {
        return supportsRtl && RsLocale.rtl;
    }

    /**
     * The horizontal alignment, mirrored in a right-to-left layout.
     */
    protected int getRtlHorizontalAlign() {
        if (!isRtl()) return myHorizontalAlign;
        if (myHorizontalAlign == LEFT) return RIGHT;
        if (myHorizontalAlign == RIGHT) return LEFT;
        return myHorizontalAlign;
    }

    /**
     * The offset of something of the size in the space by the alignment.
     */
    protected static float align(int align, float space, float size) {
        if (align == CENTER || align == MIDDLE) return (space - size) / 2;
        if (align == RIGHT || align == BOTTOM) return space - size;
        return 0;
    }

    /**
     * Lays a box out first, and measures it in its parent's coordinates.
     */
    protected static void measure(DisplayObject item, Size out) {
        if (item instanceof RsBox) {
            RsBox box = (RsBox) item;
            box.apply();
            out.width = box.getWidth() * Math.abs(box.getScaleX());
            out.height = box.getHeight() * Math.abs(box.getScaleY());
            return;
        }
        out.width = DisplayUtil.hackGetWidth(item);
        out.height = DisplayUtil.hackGetHeight(item);
    }
}
