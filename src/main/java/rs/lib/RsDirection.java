package rs.lib;

/**
 * Horizontal direction as an int: 1 is to the left, 2 is to the right.
 */
public class RsDirection {

    /** -1 for left, 1 for right. */
    public static int getSign(int direction) {
        return direction == 1 ? -1 : 1;
    }

    public static int getOpposite(int direction) {
        return direction == 1 ? 2 : 1;
    }
}
