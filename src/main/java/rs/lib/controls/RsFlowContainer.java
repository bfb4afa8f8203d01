package rs.lib.controls;

import java.util.ArrayList;

import rs.lib.controls.layout.FlowLayout;
import rs.lib.display.RsBox;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Size;

/**
 * A control that places its children one after another by its layout (a row or a column with
 * gaps, paddings and alignment) and takes the size they need, unless its size is given.
 */
public class RsFlowContainer extends RsControl {

    private final FlowLayout myLayout;
    private boolean mySkipInvisible = false;
    private final ArrayList<DisplayObject> myItems = new ArrayList<DisplayObject>();
    private final Size myTempSize = new Size();

    public RsFlowContainer(FlowLayout layout) {
        myLayout = layout;
    }

    public FlowLayout getLayout() {
        return myLayout;
    }

    /**
     * When set, hidden children take no place.
     */
    public void setSkipInvisible(boolean value) {
        if (mySkipInvisible == value) return;
        mySkipInvisible = value;
        invalidate();
    }

    /**
     * Invalidates the container and the boxes inside it, as when their content changed.
     */
    public void invalidateAll() {
        invalidate();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (child instanceof RsFlowContainer) {
                ((RsFlowContainer) child).invalidateAll();
            }
            else if (child instanceof RsBox) {
                ((RsBox) child).invalidate();
            }
        }
    }

    @Override
    public void addChildAt(DisplayObject child, int index) {
        super.addChildAt(child, index);
        invalidate();
    }

    @Override
    public void removeChild(DisplayObject child) {
        super.removeChild(child);
        invalidate();
    }

    @Override
    protected void doLayout() {
        myItems.clear();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (mySkipInvisible && !child.isVisible()) continue;
            myItems.add(child);
        }
        myLayout.apply(myItems, myExplicitWidth, myExplicitHeight, myTempSize);
        myItems.clear();
        setLayoutSize(myTempSize.width, myTempSize.height);
    }
}
