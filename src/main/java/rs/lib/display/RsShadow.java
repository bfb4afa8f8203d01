package rs.lib.display;

/**
 * A drop shadow: offset, colour (0xRRGGBB) and alpha. Shadows with the same values are equal.
 */
public class RsShadow {

    public float x = 0;
    public float y = 0;
    public int color = 0;
    public float alpha = 1;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RsShadow)) return false;
        RsShadow s = (RsShadow) o;
        return x == s.x && y == s.y && color == s.color && alpha == s.alpha;
    }

    @Override
    public int hashCode() {
        int h = Float.floatToIntBits(x);
        h = h * 31 + Float.floatToIntBits(y);
        h = h * 31 + color;
        h = h * 31 + Float.floatToIntBits(alpha);
        return h;
    }
}
