/*
 * Returns the runtime class's simple name for an object, or null for null.
 */
package yo.lib.skyeraser.utils;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static String getSimpleClassName(Object object) {
        return object == null ? null : object.getClass().getSimpleName();
    }

}
