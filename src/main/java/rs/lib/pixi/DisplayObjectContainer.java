package rs.lib.pixi;

import java.util.ArrayList;
import java.util.List;

/**
 * A display object with children; children are drawn in list order, the last one on top.
 */
public class DisplayObjectContainer extends DisplayObject {

    public final List<DisplayObject> children = new ArrayList<DisplayObject>();

    /**
     * When set, doUpdateTransform() runs in every transform pass before the children update.
     */
    protected boolean myUpdateIsEnable = false;

    private final Point myTempPoint = new Point();

    public DisplayObjectContainer() {
        super();
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent == this) {
            // re-adding to the same container only moves the child
            int oldIndex = children.indexOf(child);
            children.remove(oldIndex);
            children.add(oldIndex < index ? index - 1 : index, child);
            return;
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(index, child);
        child.parent = this;
        child.myColorTransformInvalid = true;
        child.setStage(stage);
    }

    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) return;
        child.parent = null;
        child.myColorTransformInvalid = true;
        child.setStage(null);
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    /**
     * The first direct child with the name, or null.
     */
    public DisplayObject getChildByName(String name) {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    @Override
    public void setStage(Stage value) {
        if (stage == value) return;
        super.setStage(value);
        // children may leave while they hear the news, so the walk goes over a copy
        Object[] copy = children.toArray();
        for (Object child : copy) {
            ((DisplayObject) child).setStage(value);
        }
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        Object[] copy = children.toArray();
        for (Object child : copy) {
            ((DisplayObject) child).dispose();
        }
        super.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }

    protected void doUpdateTransform() {
    }

    @Override
    protected void updateTransform() {
        boolean colorChanged = myColorTransformInvalid;
        super.updateTransform();
        if (myUpdateIsEnable) {
            doUpdateTransform();
        }
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = children.get(i);
            if (colorChanged) child.myColorTransformInvalid = true;
            child.updateTransform();
        }
    }

    /**
     * True when a visible child, topmost first, is hit at the local point.
     */
    @Override
    public boolean hitTest(float x, float y) {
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
}
