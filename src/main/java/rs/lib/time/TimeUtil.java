package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date arithmetic for GMT and local times. As the program builds its dates, a GMT date's fields
 * (getHours, getDate, getDay, a Calendar), read in the device's zone, give the wall clock of GMT,
 * and a local date of a place is the GMT date moved by the place's time zone (hours), so its
 * fields read the wall clock of the place: 12:00 GMT in a zone of 3 is the local date 15:00. Every
 * field (hour, day, month) here is therefore read and written in the device's zone.
 */
public class TimeUtil {
	static final long HOUR_MS = 60 * 60 * 1000;
	private static final long DAY_MS = 24 * HOUR_MS;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	/**
	 * 2015-05-10, 2015-05-10T09:15:00Z, 2015-05-10T09:15:00.250+03:00 or 2015-05-10 09:15. A
	 * missing zone means GMT.
	 */
	private static final Pattern ISO_PATTERN = Pattern.compile(
		"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3})\\d*)?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");

	/**
	 * The device's own zone offset when the program started, in minutes with the sign of
	 * Date.getTimezoneOffset (UTC+3 gives -180). For diagnostics: the dates here do not depend on
	 * it.
	 */
	public static int timezoneOffset = new Date().getTimezoneOffset();
	/**
	 * The same offset read back from the device's formatted zone, such as "+0300".
	 */
	public static int parsedTimezoneOffset = timezoneOffset;
	/**
	 * Set when the formatted zone could not be read back; the app raises it once its UI is up.
	 */
	public static RuntimeException parsedTimezoneOffsetException;

	private static int ourLocalGmtCorrectionMinutes = 0;
	private static Date ourDebugGmt;

	static {
		String zone = new SimpleDateFormat("Z", Locale.US).format(new Date());
		try {
			parsedTimezoneOffset = -parseZoneMinutes(zone);
		} catch (RuntimeException e) {
			parsedTimezoneOffsetException = new RuntimeException("Time zone parse error, zone=" + zone, e);
		}
	}

	/**
	 * Now in GMT, moved by the correction measured against the weather server. While a debug GMT
	 * is set, that frozen instant instead.
	 */
	public static Date createGmt() {
		if (ourDebugGmt != null) return clone(ourDebugGmt);
		return new Date(fromWallMs(System.currentTimeMillis() + ourLocalGmtCorrectionMinutes * 60000L));
	}

	/**
	 * Now as the local date of a place in the given time zone (hours).
	 */
	public static Date createLocalTime(float timeZone) {
		Date date = createGmt();
		date.setTime(date.getTime() + (long) (timeZone * HOUR_MS));
		return date;
	}

	/**
	 * Moves a local date of a place in the given time zone back to GMT, in place.
	 */
	public static Date toGmt(Date localTime, float timeZone) {
		localTime.setTime(localTime.getTime() - (long) (timeZone * HOUR_MS));
		return localTime;
	}

	public static int getLocalGmtCorrectionMinutes() {
		return ourLocalGmtCorrectionMinutes;
	}

	public static void setLocalGmtCorrectionMinutes(int minutes) {
		ourLocalGmtCorrectionMinutes = minutes;
	}

	/**
	 * Freezes createGmt at a copy of the given instant; null returns it to the real clock.
	 */
	public static void setDebugGmt(Date date) {
		ourDebugGmt = date == null ? null : clone(date);
	}

	public static Date clone(Date date) {
		return new Date(date.getTime());
	}

	/**
	 * The start of the date's day.
	 */
	public static long getDateMs(Date date) {
		return fromWallMs(dayIndex(wallMs(date)) * DAY_MS);
	}

	public static void floorToDate(Date date) {
		date.setTime(getDateMs(date));
	}

	/**
	 * Days from d1 to d2: 0 on the same day, 1 when d2 is on the next day. A missing date lies on
	 * no day, so it never shares one with a date.
	 */
	public static long getDayDelta(Date d1, Date d2) {
		if (d1 == null || d2 == null) return d1 == d2 ? 0 : Long.MAX_VALUE;
		return dayIndex(wallMs(d2)) - dayIndex(wallMs(d1));
	}

	/**
	 * The number of the date's day, counted from 1970-01-01 as day 0.
	 */
	public static int computeDateCode(Date date) {
		return (int) dayIndex(wallMs(date));
	}

	public static long getMinuteCount(Date date) {
		return date.getTime() / 60000;
	}

	/**
	 * Orders two dates by month and day, and by year first when withYear is set: -1, 0 or 1. For
	 * example, 28 December is after 20 December of any year.
	 */
	public static int compareDatesSlow(Date d1, Date d2, boolean withYear) {
		Calendar c1 = createCalendar(d1);
		Calendar c2 = createCalendar(d2);
		if (withYear && c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
			return c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR) ? -1 : 1;
		}
		int day1 = c1.get(Calendar.MONTH) * 100 + c1.get(Calendar.DAY_OF_MONTH);
		int day2 = c2.get(Calendar.MONTH) * 100 + c2.get(Calendar.DAY_OF_MONTH);
		return day1 < day2 ? -1 : (day1 == day2 ? 0 : 1);
	}

	public static boolean isWeekend(Date date) {
		int day = createCalendar(date).get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	/**
	 * The time of day in hours, 13:30 gives 13.5.
	 */
	public static float getRealHour(Date date) {
		return Math.floorMod(wallMs(date), DAY_MS) / (float) HOUR_MS;
	}

	/**
	 * Sets the time of day in hours, on the same day; 24 gives the next midnight.
	 */
	public static void setRealHour(Date date, float realHour) {
		date.setTime(fromWallMs(dayIndex(wallMs(date)) * DAY_MS + Math.round(realHour * (double) HOUR_MS)));
	}

	/**
	 * Whether a time of day (hours) lies in [start, end). A range whose end is before its start
	 * goes over midnight: 23 to 7 holds 2 but not 12.
	 */
	public static boolean isTimeInside(float time, float start, float end) {
		if (start <= end) return time >= start && time < end;
		return time >= start || time < end;
	}

	/**
	 * 09:15:00
	 */
	public static String formatIsoTime(Date date) {
		Calendar c = createCalendar(date);
		return String.format(Locale.US, "%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/**
	 * 2015-05-10; null for null (the live tile of the forecast widget has no date), as parseIsoDate reads it back.
	 */
	public static String formatIsoDate(Date date) {
		if (date == null) return null;
		Calendar c = createCalendar(date);
		return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 2015-05-10T09:15:00Z
	 */
	public static String formatIsoDateAndTime(Date date) {
		return formatIsoDateAndTime(date, Float.NaN);
	}

	/**
	 * A GMT date as ISO text. A NaN zone writes it in GMT (2015-05-10T09:15:00Z); a zone in hours
	 * writes the wall clock of that zone with its offset (zone 5.5 gives
	 * 2015-05-10T14:45:00+05:30).
	 */
	public static String formatIsoDateAndTime(Date date, float timeZone) {
		if (Float.isNaN(timeZone)) return formatIsoDate(date) + "T" + formatIsoTime(date) + "Z";
		Date local = new Date(date.getTime() + (long) (timeZone * HOUR_MS));
		int minutes = Math.round(Math.abs(timeZone) * 60);
		String zone = String.format(Locale.US, "%s%02d:%02d", timeZone < 0 ? "-" : "+", minutes / 60, minutes % 60);
		return formatIsoDate(local) + "T" + formatIsoTime(local) + zone;
	}

	/**
	 * The start of the day written in ISO text; null for null or text that is not a date.
	 */
	public static Date parseIsoDate(String text) {
		Date date = parseIsoDateAndTime(text);
		if (date != null) floorToDate(date);
		return date;
	}

	/**
	 * The GMT date of the instant written in ISO text, GMT when the text has no zone; null for
	 * null or text that is not a date.
	 */
	public static Date parseIsoDateAndTime(String text) {
		if (text == null) return null;
		Matcher m = ISO_PATTERN.matcher(text.trim());
		if (!m.matches()) return null;
		Calendar c = new GregorianCalendar(GMT);
		c.clear();
		c.setLenient(false);
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
			parseInt(m.group(4)), parseInt(m.group(5)), parseInt(m.group(6)));
		String fraction = m.group(7);
		if (fraction != null) {
			// ".25" is 250 ms
			while (fraction.length() < 3) fraction += "0";
			c.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
		}
		long ms;
		try {
			ms = c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			// a field out of range, such as month 13
			return null;
		}
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) ms -= parseZoneMinutes(zone) * 60000L;
		return new Date(fromWallMs(ms));
	}

	/**
	 * A short weekday name in the given language, such as "Mon".
	 */
	public static String formatDateShort(Date date, String lang) {
		// "chs" is the name of the Chinese language file, as TimeLocale reads it
		Locale locale = "chs".equals(lang) ? Locale.SIMPLIFIED_CHINESE : new Locale(lang);
		SimpleDateFormat format = new SimpleDateFormat("EEE", locale);
		format.setTimeZone(GMT);
		return format.format(new Date(wallMs(date)));
	}

	private static Calendar createCalendar(Date date) {
		Calendar c = new GregorianCalendar(GMT);
		c.setTimeInMillis(wallMs(date));
		return c;
	}

	/**
	 * The date's wall clock, its fields in the device's zone, as milliseconds counted in GMT: the
	 * instant of a GMT date.
	 */
	public static long wallMs(Date date) {
		return date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
	}

	/**
	 * The date whose fields in the device's zone read the given wall clock (milliseconds counted in
	 * GMT); the GMT date of an instant.
	 */
	public static long fromWallMs(long wallMs) {
		TimeZone zone = TimeZone.getDefault();
		return wallMs - zone.getOffset(wallMs - zone.getOffset(wallMs));
	}

	private static long dayIndex(long ms) {
		// rounds down for dates before 1970 as well
		long day = ms / DAY_MS;
		return ms < 0 && day * DAY_MS != ms ? day - 1 : day;
	}

	private static int parseInt(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	/**
	 * "+0300", "+03:00" or "-0530" as minutes east of GMT: 180, 180, -330.
	 */
	private static int parseZoneMinutes(String zone) {
		String digits = zone.substring(1).replace(":", "");
		if (digits.length() != 4) throw new IllegalArgumentException("Bad zone: " + zone);
		int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
		if (zone.charAt(0) == '-') return -minutes;
		if (zone.charAt(0) != '+') throw new IllegalArgumentException("Bad zone: " + zone);
		return minutes;
	}
}
