package yo.lib.utils;

import java.io.Closeable;

import rs.lib.util.FileUtil;

public class IoUtils {
	/**
	 * Closes the stream, if any, and ignores a failure to close it.
	 */
	public static void closeSilently(Closeable c) {
		FileUtil.closeSilently(c);
	}
}
