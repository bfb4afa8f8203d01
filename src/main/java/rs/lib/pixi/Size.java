/*
 * A plain mutable pair of float dimensions, defaulting to zero by zero.
 */
package rs.lib.pixi;

public class Size {

    public float width;
    public float height;

    public Size() {
        this(0, 0);
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
