/*
 * Names which sides or corner of a crop frame are touched, as four side flags per constant.
 * createFrom maps a set of flags to a constant: one flag gives a side, two adjacent flags give a
 * corner, and every other combination gives NONE. The isL/isT/isR/isB accessors read the flags
 * back.
 */
package yo.lib.skyeraser.core.editor;

import android.util.Log;

/**
 * Type of the border or a corner or a side.
 */
public enum BorderType {
    NONE(false, false, false, false),
    LEFT(true, false, false, false),
    LEFT_TOP(true, true, false, false),
    TOP(false, true, false, false),
    TOP_RIGHT(false, true, true, false),
    RIGHT(false, false, true, false),
    RIGHT_BOTTOM(false, false, true, true),
    BOTTOM(false, false, false, true),
    BOTTOM_LEFT(true, false, false, true),
    ;

    private final boolean left;
    private final boolean top;
    private final boolean right;
    private final boolean bottom;

    BorderType(boolean left, boolean top, boolean right, boolean bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * @return border type that corresponds to given borders
     */
    public static BorderType createFrom(boolean left, boolean top, boolean right, boolean bottom) {
        // Zero flags, or three or four, map straight to NONE.
        if ((toInt(left) + toInt(top) + toInt(right) + toInt(bottom)) == 0
                || (toInt(left) + toInt(top) + toInt(right) + toInt(bottom)) > 2) {

            return NONE; // no side or more than two sides
        }

        // Non-short-circuit & on booleans; with only two flags possible at this point, each pair
        // test selects a corner.
        if (left & top) {

            return LEFT_TOP;
        } else if (top & right) {

            return TOP_RIGHT;
        } else if (right & bottom) {

            return RIGHT_BOTTOM;
        } else if (bottom & left) {

            return BOTTOM_LEFT;
        } else if (!right & left) {

            return LEFT;
        } else if (!bottom & top) {

            return TOP;
        } else if (!left & right) {

            return RIGHT;
        } else if (!top & bottom) {

            return BOTTOM;
        } else {

            // Only two opposite flags reach this branch, left with right or top with bottom. The
            // combination is logged and mapped to NONE.
            Log.wtf(BorderType.class.getCanonicalName(),
                    String.format("Got invalid params: %s %s %s %s", left, top, right, bottom)
            );

            return NONE;
        }
    }

    private static int toInt(boolean value) {

        return value ? 1 : 0;
    }

    public boolean isL() {
        return left;
    }

    public boolean isT() {
        return top;
    }

    public boolean isR() {
        return right;
    }

    public boolean isB() {
        return bottom;
    }
}
