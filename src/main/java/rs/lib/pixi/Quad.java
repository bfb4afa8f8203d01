/*
 * A rectangle of a set size with no texture. The size is kept here, so width, height and hit tests
 * do not need a texture frame.
 */
package rs.lib.pixi;

/**
 * A plain rectangle without a texture, painted by its colour transform (setColor, setAlpha).
 */
public class Quad extends Sprite {

    private float myQuadWidth = 0;
    private float myQuadHeight = 0;

    public Quad() {
        super(null);
    }

    @Override
    public void setSize(float width, float height) {
        myQuadWidth = width;
        myQuadHeight = height;
        super.setSize(width, height);
    }

    @Override
    public void setWidth(float width) {
        setSize(width, myQuadHeight);
    }

    @Override
    public void setHeight(float height) {
        setSize(myQuadWidth, height);
    }

    @Override
    public float getWidth() {
        // Scale is applied, and abs keeps a negative scale (a flip) from giving a negative width.
        return Math.abs(myQuadWidth * getScaleX());
    }

    @Override
    public float getHeight() {
        return Math.abs(myQuadHeight * getScaleY());
    }

    @Override
    public boolean hitTest(float x, float y) {
        // The test is in local coordinates and leaves out the edges: a 10 by 5 quad is hit at (5,
        // 2) but not at (0, 2).
        return x > 0 && x < myQuadWidth && y > 0 && y < myQuadHeight;
    }
}
