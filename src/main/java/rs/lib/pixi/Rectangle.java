/*
 * An axis-aligned rectangle with its top-left corner at (x, y). intersection builds a new one and
 * leaves both inputs as they are.
 */
package rs.lib.pixi;

public class Rectangle {

    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
        this(0, 0, 0, 0);
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The area both rectangles cover, or null when they do not overlap.
     */
    public Rectangle intersection(Rectangle r) {
        float left = Math.max(x, r.x);
        float top = Math.max(y, r.y);
        float right = Math.min(x + width, r.x + r.width);
        float bottom = Math.min(y + height, r.y + r.height);
        // Edges that only touch count as no overlap: (0, 0, 10, 10) and (10, 0, 5, 5) give right =
        // left = 10, so the result is null.
        if (right <= left || bottom <= top) return null;
        return new Rectangle(left, top, right - left, bottom - top);
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
    }
}
