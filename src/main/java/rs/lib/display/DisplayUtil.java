package rs.lib.display;

import java.util.ArrayList;

import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;

/**
 * Helpers over the display tree: coordinate mapping, look-up by path, nesting and sizes.
 */
public class DisplayUtil {

    /**
     * Finds a descendant by a slash separated path of names, e.g. "house/door"; null when a step
     * is missing.
     */
    public static DisplayObject findDisplayObject(DisplayObjectContainer container, String path) {
        String[] names = path.split("/");
        DisplayObject dob = container;
        for (String name : names) {
            if (!(dob instanceof DisplayObjectContainer)) return null;
            dob = ((DisplayObjectContainer) dob).getChildByName(name);
            if (dob == null) return null;
        }
        return dob;
    }

    /**
     * Maps a point from the stage into the object's local coordinates; in and out may be the same
     * point.
     */
    public static Point globalToLocal(DisplayObject dob, Point in, Point out) {
        ArrayList<DisplayObject> chain = new ArrayList<DisplayObject>();
        for (DisplayObject o = dob; o != null; o = o.parent) {
            chain.add(o);
        }
        out.x = in.x;
        out.y = in.y;
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).parentToLocal(out, out);
        }
        return out;
    }

    public static Point globalToLocal(DisplayObject dob, Point p) {
        return globalToLocal(dob, p, new Point());
    }

    /**
     * Maps a point from the object's local coordinates onto the stage; in and out may be the same
     * point.
     */
    public static Point localToGlobal(DisplayObject dob, Point in, Point out) {
        out.x = in.x;
        out.y = in.y;
        for (DisplayObject o = dob; o != null; o = o.parent) {
            o.localToParent(out, out);
        }
        return out;
    }

    public static Point localToGlobal(DisplayObject dob, Point p) {
        return localToGlobal(dob, p, new Point());
    }

    /**
     * Width in the parent's coordinates: the local size times the object's scale.
     */
    public static float hackGetWidth(DisplayObject dob) {
        Rectangle r = new Rectangle();
        findLocalBounds(dob, r);
        return r.width * Math.abs(dob.getScaleX());
    }

    public static float hackGetHeight(DisplayObject dob) {
        Rectangle r = new Rectangle();
        findLocalBounds(dob, r);
        return r.height * Math.abs(dob.getScaleY());
    }

    /**
     * Boxes and sprites take the size, anything else is scaled to it.
     */
    public static void hackSetSize(DisplayObject dob, float width, float height) {
        if (dob instanceof RsBox) {
            ((RsBox) dob).setSize(width, height);
            return;
        }
        if (dob instanceof Sprite) {
            ((Sprite) dob).setSize(width, height);
            return;
        }
        Rectangle r = new Rectangle();
        findLocalBounds(dob, r);
        if (r.width != 0) dob.setScaleX(width / r.width);
        if (r.height != 0) dob.setScaleY(height / r.height);
    }

    /**
     * The object's size in its own coordinates, into out (x = width, y = height).
     */
    public static void findSize(DisplayObject dob, Point out) {
        Rectangle r = new Rectangle();
        findLocalBounds(dob, r);
        out.x = r.width;
        out.y = r.height;
    }

    /**
     * Adds the child (at index, or on top when index is -1) when visible and takes it out
     * otherwise; nothing happens when it already is where it should be.
     */
    public static void nest(DisplayObjectContainer parent, DisplayObject child, boolean visible, int index) {
        if (visible) {
            if (child.parent == parent) return;
            if (index == -1 || index > parent.children.size()) {
                parent.addChild(child);
            }
            else {
                parent.addChildAt(child, index);
            }
        }
        else if (child.parent == parent) {
            parent.removeChild(child);
        }
    }

    public static void nest(DisplayObjectContainer parent, DisplayObject child, boolean visible) {
        nest(parent, child, visible, -1);
    }

    /**
     * The area the object covers in its own coordinates: its own extent (sprite frame, quad,
     * box or text size) joined with the areas of its visible children.
     */
    private static boolean findLocalBounds(DisplayObject dob, Rectangle out) {
        boolean found = false;
        float w = 0;
        float h = 0;
        if (dob instanceof Quad) {
            Quad q = (Quad) dob;
            // the quad reports its scaled size
            w = q.getScaleX() != 0 ? q.getWidth() / Math.abs(q.getScaleX()) : 0;
            h = q.getScaleY() != 0 ? q.getHeight() / Math.abs(q.getScaleY()) : 0;
            found = true;
        }
        else if (dob instanceof Sprite) {
            Sprite s = (Sprite) dob;
            Rectangle frame = s.getTexture() != null ? s.getTexture().getFrame() : null;
            if (frame != null) {
                w = frame.width;
                h = frame.height;
                found = true;
            }
        }
        else if (dob instanceof RsBox) {
            w = ((RsBox) dob).getWidth();
            h = ((RsBox) dob).getHeight();
            found = true;
        }
        else if (dob instanceof TextField) {
            w = ((TextField) dob).getWidth();
            h = ((TextField) dob).getHeight();
            found = true;
        }
        float left = 0, top = 0, right = w, bottom = h;

        if (!(dob instanceof TextField) && dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer) dob;
            Rectangle r = new Rectangle();
            Point p = new Point();
            int n = c.children.size();
            for (int i = 0; i < n; i++) {
                DisplayObject child = c.children.get(i);
                if (!child.isVisible()) continue;
                if (!findLocalBounds(child, r)) continue;
                // the child's corners mapped into this object's coordinates
                for (int k = 0; k < 4; k++) {
                    p.x = (k == 0 || k == 3) ? r.x : r.x + r.width;
                    p.y = k < 2 ? r.y : r.y + r.height;
                    child.localToParent(p, p);
                    if (!found) {
                        left = right = p.x;
                        top = bottom = p.y;
                        found = true;
                    }
                    else {
                        left = Math.min(left, p.x);
                        right = Math.max(right, p.x);
                        top = Math.min(top, p.y);
                        bottom = Math.max(bottom, p.y);
                    }
                }
            }
        }
        out.x = left;
        out.y = top;
        out.width = right - left;
        out.height = bottom - top;
        return found;
    }
}
