package rs.lib.util;

/**
 * Paths of segments joined by '/', e.g. "a/b/c".
 */
public class PathUtil {

	/** "a/b/c" gives "a/b"; a path without '/' has no parent and gives null. */
	public static String getParentPath(String path) {
		int i = path.lastIndexOf('/');
		return i == -1 ? null : path.substring(0, i);
	}

	/** "a/b/c" gives "c"; a path without '/' is its own last segment. */
	public static String getLastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
