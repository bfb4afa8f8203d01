package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * General helpers.
 */
public class RsUtil {
	private static final double EARTH_RADIUS_METERS = 6371000;

	/** Null-safe equality: two nulls are equal, null and a value are not. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String formatStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** NaN for null or text that is not a number. */
	public static float parseFloat(String s) {
		if (s == null) return Float.NaN;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	/** The power of two closest to value, 1 for values below 2; 3 gives 4 (a tie goes up), 5 gives 4. */
	public static int toNearestPower2(int value) {
		if (value < 2) return 1;
		int lower = Integer.highestOneBit(value);
		int upper = lower << 1;
		return value - lower < upper - value ? lower : upper;
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String loadText(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			FileUtil.closeSilently(is);
		}
	}

	/** Great-circle distance by the haversine formula, on a sphere of the Earth's mean radius. */
	public static double getDistanceBetweenEarthCoordinatesInMeters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
