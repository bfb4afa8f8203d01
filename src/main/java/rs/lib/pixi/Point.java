/*
 * A mutable 2D point; hit tests reuse one instance as both input and output.
 */
package rs.lib.pixi;

public class Point {

    public float x;
    public float y;

    public Point() {
        this(0, 0);
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y;
    }
}
