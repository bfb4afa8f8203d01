/*
 * Declares an empty class with no members.
 */
package yo.lib.skyeraser.utils;

public class PhotoUtils {
}
